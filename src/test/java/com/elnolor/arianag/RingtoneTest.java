/*
 * Sets a track as the ringtone, notification sound or alarm sound from a row's menu on the screen
 * ScreenTest provides. The result of each attempt arrives as a RINGTONE_SET or ERROR broadcast,
 * which the test records. A content provider registered under the MediaStore authority keeps
 * inserted rows in a map. The test follows the default sound's URI to its row, then to the file in
 * the type's shared folder, and compares that file's bytes with the source track. Before each
 * test, storage is mounted and write permission granted. The tests then vary the kind of track,
 * the storage state, the phone type, the runtime permission and the write-settings app op.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends ScreenTest
{
  /**
   * Prefix of the service's broadcast actions and extra keys.
   */
  private static final String SERVICE = "com.elnolor.arianag.SetRingtoneService.";
  /**
   * The remote track's URL, also the key under which the cache service reports the downloaded
   * file.
   */
  private static final String BELLS = "http://localhost:8765/bells.wav";

  private final MediaStoreHost mediaStore = new MediaStoreHost();
  /**
   * Every RINGTONE_SET or ERROR broadcast, as its whole intent.
   */
  private List<Intent> results;

  /**
   * The media store as Android keeps it for an app that targets API 28, which names files by path
   * (Robolectric's own media store refuses paths).
   */
  public static final class MediaStoreHost extends ContentProvider
  {
    final Map<Long, ContentValues> rows = new HashMap<>();
    /**
     * Pre-incremented on each insert, so ids start at 1 and are never reused, even after a delete.
     */
    private long lastId;

    @Override
    public boolean onCreate()
    {
      return true;
    }

    @Override
    public Uri insert(Uri aTable, ContentValues aValues)
    {
      rows.put(++lastId, aValues);
      // The new row's id ends the URI, so getType and the tests can parse it back to find the row.
      return ContentUris.withAppendedId(aTable, lastId);
    }

    @Override
    public int delete(Uri aTable, String aSelection, String[] anArgs)
    {
      int count = rows.size();
      // The selection text is ignored: every row whose DATA path equals the first argument goes.
      // The size before minus the size after is the number removed.
      rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(anArgs[0]));
      return count - rows.size();
    }

    @Override
    public String getType(Uri aUri)
    {
      // The MIME type of the row whose id ends the URI.
      return rows.get(ContentUris.parseId(aUri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] anArgs, String anOrder)
    {
      return null;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] anArgs)
    {
      return 0;
    }
  }

  @Before
  public void mountStorage()
  {
    // A phone whose mounted storage holds the shared folders.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The public folders are placed at the root of external storage, so each type's shared folder
    // lies under it.
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    // The app's media store calls reach this provider's map.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    results = host.record(anIntent -> anIntent, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
  }

  private boolean settleResult()
  {
    // True once a result broadcast has arrived, false if none comes within the 300 that settle is
    // given.
    return host.settle(() -> !results.isEmpty(), 300);
  }

  private void assertDefault(int aType)
  {
    assertEquals(SERVICE + "RINGTONE_SET", results.get(0).getAction());
    // The broadcast's URI must be the system's default for the type, compared as strings.
    assertEquals(results.get(0).getStringExtra(SERVICE + "RINGTONE_URI"),
        String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, aType)));
  }

  /**
   * Picks a row's menu entry; the default sound of the type is then the media store entry, flagged
   * so, of a file in the type's shared folder, whose bytes are returned.
   */
  private byte[] setFromRowMenu(int aRow, String aTitle, int aType, String aFolder, String aFlag) throws Exception
  {
    AppHost.pickFromRowMenu(AppHost.row(activity, aRow), aTitle);
    assertTrue(settleResult());
    assertDefault(aType);
    // The id at the end of the default URI leads to the values the app inserted for the file.
    ContentValues entry = mediaStore.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, aType)));
    assertTrue(entry.getAsBoolean(aFlag));
    File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
    // The file must sit directly in the type's public folder.
    assertEquals(Environment.getExternalStoragePublicDirectory(aFolder), file.getParentFile());
    return Files.readAllBytes(file.toPath());
  }

  private void answerRationale(String aMessage)
  {
    // The rationale is the latest dialog. Its positive button goes on to the request, and idling
    // runs what the click posted.
    AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(aMessage, ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * As the system's permission screen answers.
   */
  private void answerStorageRequest(int aRequestCode, int aGrant)
  {
    // The permission request is the next activity started for a result. It must carry the expected
    // request code and ask only for storage writes, and the reply carries one grant result, as the
    // system's screen would send.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(aRequestCode, request.requestCode);
    String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.intent.getStringArrayExtra(names));
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent(request.intent)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {aGrant}));
  }

  @Test
  public void ringtoneIsSetFromABundledTrack() throws Exception
  {
    // Row 0 is the bundled chime asset, so the saved file must match the asset's bytes.
    assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio485337/playlist_916972_766026_485337/chime.wav").toPath()),
        setFromRowMenu(0, "Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
            MediaStore.Audio.Media.IS_RINGTONE));
  }

  @Test
  public void notificationSoundIsSetFromARemoteTrack() throws Exception
  {
    // Row 2 is the remote track, so the saved file must match the copy under stubs/media.
    assertArrayEquals(Files.readAllBytes(new File("stubs/media/bells.wav").toPath()),
        setFromRowMenu(2, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION,
            Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION));
  }

  @Test
  public void alarmSoundIsSetFromADownloadedTrack() throws Exception
  {
    AppHost.pickFromRowMenu(AppHost.row(activity, 2), "Download");
    // Waits until the cache service reports a file for the URL, then reads that file as the
    // expected bytes.
    assertTrue(host.settle(() -> AudioCacheService.getCachedFilePath(BELLS) != null, 300));
    byte[] downloaded = Files.readAllBytes(new File(AudioCacheService.getCachedFilePath(BELLS)).toPath());
    // Only the downloaded file has the track now.
    mediaHost.stop();
    mediaHost = null;
    assertArrayEquals(downloaded, setFromRowMenu(2, "Set as alarm sound", RingtoneManager.TYPE_ALARM,
        Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM));
  }

  @Test
  public void refusedOrUnreachableTracksSetNothing()
  {
    AppHost.pickFromRowMenu(AppHost.row(activity, 3), "Set as alarm sound");
    // Row 3 is the live stream. It is refused with a toast, and no result comes.
    assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

    // Should the phone go while the menu is open, the ringtone is refused; then the menu lacks it.
    ListView entries = AppHost.openRowMenu(AppHost.row(activity, 0));
    // The phone goes away after the menu opens. The ringtone entry is clicked by its position, 1,
    // so the service refuses it; a menu opened again no longer lists it.
    shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
    assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
    assertFalse(AppHost.rowMenuTitles(AppHost.row(activity, 0)).contains("Set as ringtone"));

    // With storage removed, the attempt ends in a toast and no broadcast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    AppHost.pickFromRowMenu(AppHost.row(activity, 0), "Set as notification sound");
    assertEquals("There is no storage to save the notification sound.", ShadowToast.getTextOfLatestToast());
    assertFalse(settleResult());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With the server stopped, the remote track can't be fetched. The service broadcasts ERROR
    // with a message, and the notification default stays unset.
    mediaHost.stop();
    mediaHost = null;
    AppHost.pickFromRowMenu(AppHost.row(activity, 2), "Set as notification sound");
    assertTrue(settleResult());
    assertEquals("Unable to set Bells as the notification sound.",
        results.get(0).getStringExtra("com.elnolor.arianag.extra.ERROR_MESSAGE"));
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void storagePermissionDeniedSetsNothingAndGrantedAfterTheRationaleSets()
  {
    shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppHost.pickFromRowMenu(AppHost.row(activity, 0), "Set as notification sound");
    // A notification sound asks with request code 2; a denial sets nothing.
    answerStorageRequest(2, PackageManager.PERMISSION_DENIED);
    assertFalse(settleResult());

    // With a rationale due, the dialog comes first. The alarm request then uses code 3, and the
    // grant is made on the app as well as in the reply.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    AppHost.pickFromRowMenu(AppHost.row(activity, 1), "Set as alarm sound");
    answerRationale("To set a track as a sound, the app needs to save it to storage.");
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
    assertTrue(settleResult());
    assertDefault(RingtoneManager.TYPE_ALARM);
  }

  @Test
  public void writeSettingsRefusedOnItsScreenSetsNothingAndAllowedSets()
  {
    ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
    // Write-settings access starts refused, so each attempt shows the rationale and then the
    // system's settings screen for the package, with request code 50.
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
    for (int mode : new int[] {AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED})
    {
      AppHost.pickFromRowMenu(AppHost.row(activity, 1), "Set as ringtone");
      answerRationale("To set a track as a sound, the app needs permission to change system settings.");
      ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
      assertEquals("package:com.elnolor.arianag", screen.intent.getDataString());
      assertEquals(50, screen.requestCode);
      appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
      // The screen always returns CANCELED. Only the app op set before it returns decides: errored
      // sets nothing, allowed sets the sound.
      shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
      assertEquals(mode == AppOpsManager.MODE_ALLOWED, settleResult());
    }
    // Only the second pass, with the op allowed, set the ringtone, so the first recorded result is
    // its RINGTONE_SET.
    assertDefault(RingtoneManager.TYPE_RINGTONE);
  }
}

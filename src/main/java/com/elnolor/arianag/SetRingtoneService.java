/*
 * Handles one intent at a time on the IntentService worker thread: it reads the track, its asset
 * folder and the sound type from extras, copies the track's bytes into the public folder for that
 * type, replaces the media store row for the copied file and makes the new content address the
 * default sound. Success and failure both go out as local broadcasts within the app, and both
 * carry the sound type.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the shared folder of a sound type, makes it known to the media store and sets
 * it as the default sound of that type. It broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
  private static final String PREFIX = "com.elnolor.arianag.SetRingtoneService.";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try
    {
      File file = copyToSharedFolder(item, folder, type);
      Uri uri = addToMediaStore(item, file, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
    }
    catch (IOException | RuntimeException e)
    {
      // Any IOException or runtime failure in copying, inserting or setting the default becomes
      // the ERROR broadcast, with a message naming the track and the sound type.
      e.printStackTrace();
      result = new Intent(PREFIX + "ERROR").putExtra("com.elnolor.arianag.extra.ERROR_MESSAGE",
          getString(R.string.unable_to_set_sound, item.title, getString(soundTypeNameId(type))));
    }
    // The category and the type are added to either broadcast, so receivers get the sound type on
    // success and failure alike.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(PREFIX + "RINGTONE_TYPE", type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private static int soundTypeNameId(int aType)
  {
    // Any type other than alarm or notification is named, and stored, as a ringtone.
    return (aType == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
        : aType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
  }

  private static String sharedFolder(int aType)
  {
    return (aType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : aType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
  }

  /**
   * An asset comes from the playlist's asset folder, a downloaded track from its cached file and
   * any other track from its address.
   */
  private InputStream open(AudioItem anItem, String aFolder) throws IOException
  {
    if (anItem.isAsset())
    {
      // A null or empty folder means the asset path is the track's address as it is.
      return getAssets().open(aFolder != null && !"".equals(aFolder) ? aFolder + "/" + anItem.uri : anItem.uri);
    }
    String cachedPath = AudioCacheService.getCachedFilePath(anItem.uri);
    // A cached copy is preferred over fetching the address again.
    return (cachedPath != null ? new FileInputStream(cachedPath) : new URL(anItem.uri).openStream());
  }

  private File copyToSharedFolder(AudioItem anItem, String aFolder, int aType) throws IOException
  {
    File directory = Environment.getExternalStoragePublicDirectory(sharedFolder(aType));
    if (!directory.isDirectory() && !directory.mkdirs())
    {
      throw new IOException("Unable to make " + directory);
    }
    // Example: address a/b/song.mp3 gives name song.mp3 and extension .mp3; a name with no dot, or
    // with only a leading one such as .ogg, gets no extension.
    String name = anItem.uri.substring(anItem.uri.lastIndexOf('/') + 1);
    String extension = (name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "");
    // The title becomes the file name, with every character other than letters, digits,
    // underscore, space, dot and hyphen replaced by an underscore: Rock/Roll! becomes
    // Rock_Roll_.mp3. A file of that name is overwritten.
    File file = new File(directory, anItem.title.replaceAll("[^\\w .-]", "_") + extension);
    try (InputStream in = open(anItem, aFolder); OutputStream out = new FileOutputStream(file))
    {
      byte[] buffer = new byte[16384];
      for (int n; (n = in.read(buffer)) > 0; )
      {
        out.write(buffer, 0, n);
      }
    }
    return file;
  }

  /**
   * An earlier entry for the same file is replaced.
   */
  private Uri addToMediaStore(AudioItem anItem, File aFile, int aType) throws IOException
  {
    String path = aFile.getAbsolutePath();
    Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
    ContentResolver resolver = getContentResolver();
    // Deleting any row for the same path first means that setting the same track twice leaves one
    // entry, not two.
    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(aFile).toString()).toLowerCase(Locale.ROOT);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, anItem.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null ? mimeType : "audio/*"));
    // Exactly one of the three sound flags is set for each of the three known types, and the file
    // is not marked as music.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, aType == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, aType == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, aType == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    Uri uri = resolver.insert(table, values);
    // A null insert result counts as failure, so the default sound is never set to a missing row.
    if (uri == null)
    {
      throw new IOException("The media store did not take " + path);
    }
    return uri;
  }
}

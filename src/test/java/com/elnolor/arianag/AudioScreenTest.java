/*
 * Checks the Audio485337 screen from end to end: the track list, the play and pause buttons, the
 * row and options menus, the seek bar, the shuffle and repeat modes with their stored preferences,
 * sharing, going to the current track, refreshing and reloading the playlist, and the aspect-ratio
 * image view. The screen, its controller, the host and the media host come from ScreenTest. The
 * player is AudioService as the host runs it. Most actions are followed by host.settle(), so the
 * service's work and the screen's updates have run before the asserts.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest extends ScreenTest
{
  private String text(int anId)
  {
    return ((TextView) activity.findViewById(anId)).getText().toString();
  }

  private AudioService player()
  {
    // Creates the service if the app has not bound or started it yet.
    return host.service(AudioService.class.getName());
  }

  private List<String> rowTitles()
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++)
    {
      // Every adapter item is expected to be an AudioItem.
      titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
    }
    return titles;
  }

  private boolean isMarkedCurrent(int aRow)
  {
    // A row counts as current when its background is a ColorDrawable in the current_track colour.
    return ((ColorDrawable) AppHost.row(activity, aRow).getBackground()).getColor() == activity.getResources().getColor(R.color.current_track);
  }

  private ColorFilter tint(int anId)
  {
    // Tests tell an active mode from an inactive one by whether its button's colour filter equals
    // the play button's.
    return ((ImageView) activity.findViewById(anId)).getColorFilter();
  }

  @Test
  public void screenOpensWithTheTrackListAndIdleControls() throws Exception
  {
    assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
    // Six rows, with row 0 already marked current and no track loaded.
    assertEquals(Arrays.asList("Chime", "Beep", "Bells", "Local Radio", "Episode 1: Rising", "Episode 2: Falling"),
        rowTitles());
    assertTrue(isMarkedCurrent(0));
    assertFalse(isMarkedCurrent(1));
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    // Shuffle and repeat start off, so their buttons are not tinted like the play button.
    assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
    assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));

    // The stored modes tint their buttons when the screen opens again.
    activity.getSharedPreferences("com.elnolor.arianag.AudioActivity", Context.MODE_PRIVATE).edit()
        .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
    // A second launch through the same host builds a new screen that reads the stored modes.
    activity = (Audio485337) host.launch().get();
    assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
    assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
  }

  @Test
  public void tappingARowPlaysIt()
  {
    AppHost.row(activity, 1).performClick();
    host.settle();
    assertEquals(AudioService.State.Playing, player().getState());
    assertEquals("Beep", player().getCurrentItem().title);
    assertEquals("Beep", text(R.id.track_title));
    // "0:03" is the host's TRACK_MILLIS of 3000 ms shown as time.
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertTrue(isMarkedCurrent(1));

    // Advances the looper clock by 1100 ms, which the screen shows as "0:01". The seek bar counts
    // in milliseconds, so it is at least 1000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("0:01", text(R.id.time_current));
    assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
  }

  @Test
  public void controlsMenuAndRowMenuDriveTheService()
  {
    AppHost.row(activity, 0).performClick();
    host.settle();

    activity.findViewById(R.id.pause).performClick();
    host.settle();
    assertEquals(AudioService.State.Paused, player().getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

    activity.findViewById(R.id.play).performClick();
    host.settle();
    assertEquals(AudioService.State.Playing, player().getState());
    assertEquals("Chime", text(R.id.track_title));

    activity.findViewById(R.id.next).performClick();
    host.settle();
    assertEquals("Beep", text(R.id.track_title));
    activity.findViewById(R.id.prev).performClick();
    host.settle();
    assertEquals("Chime", text(R.id.track_title));

    // The row menu offers Pause, Resume or Stop according to the track's current state.
    AppHost.pickFromRowMenu(AppHost.row(activity, 0), "Pause");
    host.settle();
    assertEquals(AudioService.State.Paused, player().getState());
    AppHost.pickFromRowMenu(AppHost.row(activity, 0), "Resume");
    host.settle();
    assertEquals(AudioService.State.Playing, player().getState());
    AppHost.pickFromRowMenu(AppHost.row(activity, 0), "Stop");
    host.settle();
    assertEquals(AudioService.State.Stopped, player().getState());

    AppHost.pickFromRowMenu(AppHost.row(activity, 2), "Play");
    host.settle();
    assertEquals("Bells", text(R.id.track_title));
    // Stopping from the options menu also resets the elapsed time to "0:00".
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.settle();
    assertEquals(AudioService.State.Stopped, player().getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void draggingTheSeekBarSeeksAndThePausedTimeBlinks()
  {
    AppHost.row(activity, 0).performClick();
    host.settle();
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // Calls the seek bar's listener directly with fromUser set to true, as a drag would; idling
    // then carries out the seek to 2000 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2000, player().getCurrentPosition());
    assertEquals("0:02", text(R.id.time_current));

    activity.findViewById(R.id.pause).performClick();
    host.settle();
    View time = activity.findViewById(R.id.time_current);
    // While paused, the time blinks every 500 ms: it is hidden after the first half second and
    // shown again after the second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, time.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void shuffleAndRepeatChangePersistTintAndToast()
  {
    AppHost.row(activity, 0).performClick();
    host.settle();
    // The modes are stored under enum names in this preferences file.
    SharedPreferences modes = activity.getSharedPreferences("com.elnolor.arianag.AudioActivity", Context.MODE_PRIVATE);

    // No settling is needed here: the toast, the stored preference and the service's mode all
    // change at once.
    activity.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylistMode());
    assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));

    // Repeat cycles from off to ONE_TRACK, then ALL_TRACKS, then off again, with one toast per
    // step; the options menu sets a mode directly.
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
  }

  @Test
  public void shareGoToCurrentTrackAndRefresh()
  {
    // Sharing from the options menu names the current row, Chime, without an address, while
    // sharing from a row's menu adds the track's address.
    shadowOf(activity).clickMenuItem(R.id.share);
    assertEquals("Listening to Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    AppHost.pickFromRowMenu(AppHost.row(activity, 2), "Share");
    assertEquals("Listening to Bells http://localhost:8765/bells.wav",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    // The screen's playlist and layout manager are read by reflection so the test can move the
    // current index.
    Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
    LinearLayoutManager rows = ReflectionHelpers.getField(activity, "layoutManager");
    // Row 5 starts off screen, so the later check shows that the list scrolled to it.
    assertTrue(rows.findLastVisibleItemPosition() < 5);
    playlist.setCurrentIndex(5);
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    // The scroll only shows once the list is laid out again.
    AppHost.layOutList(activity);
    assertEquals(5, rows.findLastVisibleItemPosition());
    // An index of -1 means there is no current track, which gives a toast instead of a scroll.
    playlist.setCurrentIndex(-1);
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

    MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // The refresh item's action view stays expanded while the refresh runs and collapses once it
    // ends with the playlist saved.
    assertTrue(refresh.isActionViewExpanded());
    host.settle();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(PlaylistStatus.SAVED, Audio485337_PlaylistManager.getStatus(activity));
  }

  @Test
  public void theSavedPlaylistIsReloadedOnStartAndRestart() throws Exception
  {
    // Counts playlist loads from here on.
    List<String> loaded = host.record(Intent::getAction, "com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_LOADED");
    // Without the feed's host, only the saved playlist has the episodes.
    if (mediaHost != null)
    {
      mediaHost.stop();
      mediaHost = null;
    }

    activity = (Audio485337) host.launch().get();
    assertEquals(1, loaded.size());
    // One load, and all six rows, including the two episodes.
    assertEquals(6, rowTitles().size());

    // Restarting the first screen's controller loads the playlist a second time.
    controller.stop();
    host.settle();
    controller.restart();
    host.settle();
    assertEquals(2, loaded.size());
  }

  @Test
  public void aspectRatioImageViewMeasuresFromItsDrawable()
  {
    Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    AspectRatioImageView heightFromWidth = new AspectRatioImageView(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth").build());
    heightFromWidth.setImageBitmap(bitmap);
    heightFromWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    // 300 wide with a 2:1 bitmap gives a height of 150.
    assertEquals(150, heightFromWidth.getMeasuredHeight());

    // Both flags fit the drawable in the box, here capped to half of its ancestor's width.
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.music_controls);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    AspectRatioImageView fitted = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "heightFromWidth|widthFromHeight")
        .addAttribute(R.attr.relativeTo, "@id/music_controls").addAttribute(R.attr.widthRatio, "0.5").build());
    fitted.setImageBitmap(bitmap);
    ancestor.addView(fitted);
    fitted.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
    // The 300 × 300 box narrows to 200 wide, and a 2:1 image 200 wide is 100 high, which also fits
    // the height.
    assertEquals(200, fitted.getMeasuredWidth());
    assertEquals(100, fitted.getMeasuredHeight());
  }
}

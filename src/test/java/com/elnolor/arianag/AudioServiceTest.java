/*
 * Drives AudioService through its start command under Robolectric and moves the main looper's
 * clock forward so that tracks reach their end. It checks which item follows under each repeat
 * mode, and that a source which cannot play stops the player and broadcasts exactly one error.
 * Each test starts from a service holding a two-asset playlist, Chime then Beep, and a list that
 * gathers the error messages of ERROR broadcasts.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * The player's rules: how it moves on at the end of a track, and how a source that fails ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private AudioService service;
  private List<String> errors;

  @Before
  public void createService()
  {
    AppHost host = new AppHost();
    service = host.service(AudioService.class.getName());
    service.setPlaylist(assets("chime.wav", "beep.wav"));
    // Each ERROR broadcast adds its message extra here, so the list's size counts the failures the
    // service reported.
    errors = host.record(anIntent -> anIntent.getStringExtra("com.elnolor.arianag.extra.ERROR_MESSAGE"),
        "com.elnolor.arianag.broadcast.ERROR");
  }

  private static Playlist assets(String... someFiles)
  {
    String[] titles = new String[someFiles.length], types = new String[someFiles.length];
    for (int i = 0; i < someFiles.length; i++)
    {
      // The title is the file name up to its first dot, with the first letter upper-cased:
      // "chime.wav" gives "Chime" and "missing.wav" gives "Missing".
      titles[i] = someFiles[i].substring(0, 1).toUpperCase() + someFiles[i].substring(1, someFiles[i].indexOf('.'));
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander("Audio485337/playlist_916972_766026_485337", "Test")
        .expand(someFiles, titles, titles, types).getPlaylist();
  }

  private void play(int aTrackIndex)
  {
    // Flags 0 and start id 1 are passed straight to the service. Idling the main looper runs what
    // the command posted, so the state is settled before the caller asserts.
    service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.elnolor.arianag.extra.TRACK_INDEX", aTrackIndex), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void playToTheEnd()
  {
    // Moves the looper's clock on by one track's length, so the playing track ends and the service
    // picks the next one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
  }

  @Test
  public void theEndOfATrackMovesOnByTheRepeatMode()
  {
    play(0);
    assertEquals(AudioService.State.Playing, service.getState());
    playToTheEnd();
    // With repeat off, the end of Chime moves on to the next track.
    assertEquals("Beep", service.getCurrentItem().title);

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    playToTheEnd();
    // ALL_TRACKS wraps from the last track, Beep, back to the first.
    assertEquals("Chime", service.getCurrentItem().title);

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    playToTheEnd();
    // ONE_TRACK replays the same track and keeps playing.
    assertEquals("Chime", service.getCurrentItem().title);
    assertEquals(AudioService.State.Playing, service.getState());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    playToTheEnd();
    assertEquals("Beep", service.getCurrentItem().title);
    // Back with repeat off, the end of the last track has nowhere to go: the player stops and its
    // position becomes -1.
    playToTheEnd();
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void aSourceThatFailsStopsAndReportsAnError()
  {
    service.setPlaylist(assets("missing.wav"));
    play(0);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(1, errors.size());
    assertEquals("Unable to play Missing", errors.get(0));
  }
}

/*
 * Checks the Playlist rules that the player and the managers depend on. It covers how next and
 * previous move the current index under each repeat mode and advance mode, and how shuffle visits
 * every track once, starting from the current one. It also checks what makes two playlists the
 * same list or identical, and that a save to JSON read back keeps tracks, modes, index and shuffle
 * order. Every playlist is built from the five entries of the sample resource arrays under a
 * chosen id.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules of the playlist that the player and the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * The advance at a track's end; the tests expect the repeat mode to decide it. A MANUAL advance
   * moves on even where an automatic one would not.
   */
  private static final Playlist.AdvanceMode AUTO = Playlist.AdvanceMode.AUTOMATIC;

  /**
   * The five entries of the sample arrays: two assets, a URL, a live stream and a feed.
   */
  private static Playlist sample(String anId)
  {
    return new Playlist.PlaylistExpander(anId, "Audio").fromResources(RuntimeEnvironment.getApplication(),
        R.array.Audio485337_track_files, R.array.Audio485337_track_titles, R.array.Audio485337_track_descriptions,
        R.array.Audio485337_track_types).build();
  }

  @Test
  public void advanceHonoursRepeat()
  {
    Playlist playlist = sample("a");
    playlist.setCurrentIndex(4);
    // At the last index with repeat off, an automatic advance fails and leaves the index at 4. A
    // manual one wraps to 0, and previous wraps from 0 back to 4.
    assertFalse(playlist.next(AUTO));
    assertEquals(4, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(4, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.next(AUTO));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps the index on an automatic advance, but a manual one still moves on, from 0
    // to 1.
    assertTrue(playlist.next(AUTO));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
  {
    Playlist playlist = sample("a");
    playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    // The shuffle starts from index 2. The loop makes size - 1 = 4 advances, and together with 2
    // these must give 5 different indices, so each track plays exactly once.
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(2);
    for (int i = 1; i < playlist.size(); i++)
    {
      assertTrue(playlist.next(AUTO));
      played.add(playlist.getCurrentIndex());
    }
    assertEquals(5, played.size());
    // After the last shuffled track, repeat off stops the advance. ALL_TRACKS wraps back to the
    // first track of the shuffle order, index 2.
    assertFalse(playlist.next(AUTO));
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.next(AUTO));
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void sameListIsTheSameIdAndIdenticalAlsoTheSameTracks()
  {
    Playlist playlist = sample("a");
    assertTrue(playlist.isIdentical(sample("a")));
    Playlist emptied = new Playlist.PlaylistExpander("a", "Audio").build();
    // Same list means the same id, even with no tracks. Identical also needs the same tracks.
    assertTrue(playlist.isSameList(emptied));
    assertFalse(playlist.isIdentical(emptied));
    assertFalse(playlist.isSameList(sample("b")));
    assertFalse(playlist.isIdentical(sample("b")));
    // A null id never matches, not even another null id.
    assertFalse(sample(null).isSameList(sample(null)));
  }

  @Test
  public void jsonRoundTripKeepsTracksModesAndShuffleOrder() throws Exception
  {
    Context app = RuntimeEnvironment.getApplication();
    Playlist playlist = sample("a");
    playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    playlist.setCurrentIndex(3);
    playlist.shuffle();
    playlist.getItem(1).artist = "Ann";
    // Taken before the save, so the file's timestamp must fall between this and the time just
    // after the open.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(playlist).save(app, "list.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(app, "list.json");
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    Playlist read = loader.read(app);
    // Reading also makes the result the cached playlist, as the same object.
    assertSame(read, Playlist.getCachedPlaylist());
    assertTrue(playlist.isIdentical(read));
    assertTrue(playlist.sharesShuffleOrder(read));
    assertEquals("a 3 SHUFFLE ONE_TRACK",
        read.folder + " " + read.getCurrentIndex() + " " + read.playlistMode + " " + read.repeatMode);
    assertEquals("Ann", read.getItem(1).artist);
    // Text that came from the resource arrays, here the live stream's description, survives the
    // round trip.
    assertEquals("A live stream that never ends.", read.getItem(3).description);
  }
}

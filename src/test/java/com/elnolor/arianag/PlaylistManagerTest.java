/*
 * Runs every job of the two playlist manager services, found by class name and reached through
 * reflection, because each keeps its own static current playlist and has its own status method.
 * Jobs go in as start intents. The test reads back the broadcasts each job sends, the reported
 * status, the current playlist and the saved file. A local HTTP server on port 8765 answers every
 * feed request with a fixed RSS body. Its status code can be changed, and its answer can be held
 * back so that a job stays in its download.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each job of both playlist managers as the screen starts it; the feed is served where the arrays say.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String EXTRA = "com.elnolor.arianag.PlaylistManager.extra.";
  private static final String FILE = "Audio485337_playlist.json";
  private static final String FOLDER = "Audio485337/playlist_916972_766026_485337";
  /**
   * Three items: two with an enclosure and one without. Expansion is expected to keep only the two
   * that carry audio.
   */
  private static final String FEED = "<rss><channel><title>Feed</title><item><title>One</title>"
      + "<enclosure url='http://h/1.wav'/></item><item><title>Two</title><description>Second</description>"
      + "<enclosure url='http://h/2.wav'/></item><item><title>No audio</title></item></channel></rss>";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers()
  {
    // Each row gives a manager's class name and the name of its static method that reports the
    // playlist status, which differs between the two.
    return Arrays.asList(new Object[] {"Audio485337_PlaylistManager", "getStatus"},
        new Object[] {"Audio485311_PlaylistManager", "readStatus"});
  }

  private final String managerName;
  private final String statusMethod;
  private List<String> broadcasts;
  private Class<?> manager;
  private String prefix;
  private AppHost host;
  private HttpServer server;
  /**
   * Volatile because the server's handler thread reads it while the test thread sets it.
   */
  private volatile int feedCode = 200;
  /**
   * Completes when the server first gets a request, so a test can wait until the expand job is
   * downloading; later completions change nothing.
   */
  private final CompletableFuture<Void> requested = new CompletableFuture<>();
  /**
   * Already complete, so the server answers at once; the cancel test swaps in an open future to
   * hold the answer. stopServer completes it so that a held handler returns before the server
   * stops.
   */
  private volatile CompletableFuture<Void> release = CompletableFuture.completedFuture(null);

  public PlaylistManagerTest(String aManagerName, String aStatusMethod)
  {
    managerName = aManagerName;
    statusMethod = aStatusMethod;
  }

  @Before
  public void setUp() throws Exception
  {
    manager = Class.forName("com.elnolor.arianag." + managerName);
    prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
    host = new AppHost();
    // The current playlist is static, so it is cleared before each test; otherwise one test's
    // playlist would be seen by the next.
    setCurrent(null);
    String broadcast = prefix + "broadcast.";
    // A broadcast is recorded as its action without the prefix, plus a space and the STATUS extra
    // when there is one, as in "PLAYLIST_NOT_LOADED STALE".
    broadcasts = host.record(anIntent -> anIntent.getAction().replace(broadcast, "")
        + (anIntent.hasExtra(EXTRA + "STATUS") ? " " + anIntent.getStringExtra(EXTRA + "STATUS") : ""),
        broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
        broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    server.createContext("/", anExchange ->
    {
      requested.complete(null);
      // Blocks the handler thread until release completes, holding the response back.
      release.join();
      // The length sent is FEED's character count, which matches its UTF-8 byte count because the
      // feed is all ASCII.
      anExchange.sendResponseHeaders(feedCode, FEED.length());
      anExchange.getResponseBody().write(FEED.getBytes("UTF-8"));
      anExchange.close();
    });
    server.start();
  }

  @After
  public void stopServer()
  {
    release.complete(null);
    server.stop(0);
  }

  private Playlist current()
  {
    return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
  }

  private void setCurrent(Playlist aPlaylist)
  {
    ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, aPlaylist));
  }

  private PlaylistStatus status()
  {
    return ReflectionHelpers.callStaticMethod(manager, statusMethod, ClassParameter.from(ContextWrapper.class, host.app));
  }

  private Intent job(String anAction)
  {
    // The intent names the manager class directly, and every job works on the same file.
    return new Intent(prefix + "action." + anAction, null, host.app, manager).putExtra(EXTRA + "FILENAME", FILE);
  }

  /**
   * As the screen's refresh: an empty list of the screen's folder, and the sample arrays' ids.
   */
  private Intent expandJob()
  {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
    builder.path = FOLDER;
    setCurrent(builder.build());
    // SAVE_AFTER_EXPANDING makes the job save once it has expanded, which is why a successful
    // expand broadcasts PLAYLIST_SAVED after PLAYLIST_EXPANDED.
    return job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio485337_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio485337_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio485337_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio485337_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private List<String> run(Intent aJob)
  {
    // Cleared so the list returned holds only this job's broadcasts. It is the same list object,
    // so broadcasts that come later still show up in it.
    broadcasts.clear();
    host.app.startService(aJob);
    host.settle();
    return broadcasts;
  }

  private Playlist sample()
  {
    return new Playlist.PlaylistExpander(FOLDER, "Audio").fromResources(host.app, R.array.Audio485337_track_files,
        R.array.Audio485337_track_titles, R.array.Audio485337_track_descriptions, R.array.Audio485337_track_types).build();
  }

  private Playlist save(Playlist aPlaylist) throws IOException
  {
    new Playlist.PlaylistLoader(aPlaylist).save(host.app, FILE);
    return aPlaylist;
  }

  private Playlist saved() throws IOException
  {
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    // open must come before read. read then returns the playlist stored in the file.
    loader.open(host.app, FILE);
    return loader.read(host.app);
  }

  @Test
  public void loadMakesAFreshPlaylistCurrent() throws IOException
  {
    Playlist playlist = save(sample());
    // A maximum age of 60000 ms leaves a file that was just saved fresh, so it is loaded.
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
    assertEquals(PlaylistStatus.FRESH, status());
    assertTrue(playlist.isIdentical(current()));
  }

  @Test
  public void loadLeavesAStalePlaylist() throws Exception
  {
    save(sample());
    // After 20 ms the file is older than the 10 ms maximum age, so the load reports STALE and no
    // playlist becomes current.
    Thread.sleep(20);
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
    assertEquals(PlaylistStatus.STALE, status());
    assertNull(current());
  }

  @Test
  public void loadReportsAMissingOrBrokenFile() throws IOException
  {
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(job("LOAD")));
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    // "{}" is a file that exists but holds no playlist, so the load reports ERROR_LOADING rather
    // than NOT_FOUND.
    try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
    {
      out.write("{}".getBytes("UTF-8"));
    }
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(job("LOAD")));
    assertNull(current());
  }

  @Test
  public void expandPutsTheFeedsItemsInItsPlaceThenSaves() throws IOException
  {
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandJob()));
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = current();
    // The sample has five entries, and the feed is the last. Its entry is replaced by the two
    // items that have an enclosure, while the item without one is dropped: 5 - 1 + 2 = 6. The live
    // stream stays at index 3.
    assertEquals(6, expanded.size());
    assertEquals("Local Radio", expanded.getItem(3).title);
    AudioItem two = expanded.getItem(5);
    // The last item takes the feed item's title, description and enclosure URL, gets the type URL,
    // and the playlist keeps its folder.
    assertEquals("Two Second http://h/2.wav URL " + FOLDER,
        two.title + " " + two.description + " " + two.uri + " " + two.type + " " + expanded.folder);
    assertTrue(expanded.isIdentical(saved()));
  }

  @Test
  public void expandHandsTheExpandedListToAPlayerWaitingForIt()
  {
    // The expand job is started without settling, so it is still running when the play request
    // arrives.
    host.app.startService(expandJob());
    // A download's autoplay of the episode arrives while the refresh runs; its load waits behind.
    Intent play = new Intent("com.elnolor.arianag.audio.action.PLAY", null, host.app, AudioService.class)
        .putExtra("com.elnolor.arianag.extra.TRACK_INDEX", 5).putExtra("com.elnolor.arianag.extra.PLAYLIST_ID", FOLDER)
        .putExtra("com.elnolor.arianag.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, job("LOAD"), 0));
    // Track 5 exists only in the expanded list. The player can show "Two" only if the load it was
    // handed waits for the expand and then gets the expanded list.
    run(play);
    assertEquals("Two", host.<AudioService>service(AudioService.class.getName()).getCurrentItem().title);
  }

  @Test
  public void aFailedExpandLeavesNoPartialPlaylist()
  {
    // The server now answers the feed request with 500, so the download fails.
    feedCode = 500;
    Intent expand = expandJob();
    Playlist seed = current();
    assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand));
    // A failed expand leaves the very same seed object current, and writes no file.
    assertSame(seed, current());
    assertFalse(host.app.getFileStreamPath(FILE).exists());
    setCurrent(null);
    // With no current playlist at all, the same job also ends in ERROR_EXPANDING.
    assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand));
  }

  @Test
  public void saveWritesTheCurrentPlaylist() throws IOException
  {
    // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
    assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(job("SAVE")));
    Playlist playlist = sample();
    setCurrent(playlist);
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(job("SAVE")));
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(playlist.isIdentical(saved()));
  }

  @Test
  public void cancelStopsTheRunningJobAndTheQueuedOne() throws Exception
  {
    // A saved file for the queued LOAD to find.
    save(sample());
    release = new CompletableFuture<>();
    Service service = host.service(manager.getName());
    // onStartCommand is called directly, with start ids 1, 2 and 3, so the three jobs arrive in a
    // known order while the first one is held in its download.
    service.onStartCommand(expandJob(), 0, 1);
    Playlist seed = current();
    // Waits up to five seconds until the expand's request reaches the server, so the cancel lands
    // in the middle of the download.
    requested.get(5, TimeUnit.SECONDS);
    service.onStartCommand(job("LOAD"), 0, 2);
    service.onStartCommand(job("CANCEL"), 0, 3);
    release.complete(null);
    host.settle();
    // Cancel ends both jobs, and each reports its own cancellation. The status keeps the last one,
    // CANCELLED_LOADING, and the seed stays current.
    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), broadcasts);
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    assertSame(seed, current());
  }
}

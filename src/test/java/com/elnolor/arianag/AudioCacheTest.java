/*
 * Drives AudioCacheService through the row menu of the Audio485337 screen, mostly for the Bells
 * track, and checks its broadcasts, files, download notification and saved records. Each test
 * builds a fresh AppHost and serves media on port 8765, either from the media folder host or from
 * its own HttpServer. The @After method stops whichever of the two is running. Recording starts
 * only once the screen is up, so startup broadcasts are not in the list. The cache and player
 * services are reached through the host, which creates either one if the app has not yet done so.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  /**
   * The address of the track in row 2, which is the row that pick() and menu() use.
   */
  private static final String BELLS = "http://localhost:8765/bells.wav";
  /**
   * Prefix of the cache's broadcast actions; the recorder strips it so entries read "DOWNLOADED"
   * or "ERROR".
   */
  private static final String CACHE = "com.elnolor.arianag.AudioCache.broadcast.";

  private MediaHost mediaHost;
  private HttpServer server;
  private AppHost host;
  /**
   * Set again by each launch(), so a second launch in one test replaces the first screen and host.
   */
  private ActivityController<Audio485337> controller;
  private Audio485337 activity;
  /**
   * Filled as broadcasts arrive, in delivery order. Tests clear it to compare only what follows.
   */
  private List<String> broadcasts;

  @After
  public void stopHosts()
  {
    if (mediaHost != null)
    {
      // Both are checked for null: tests run one server or the other, and launchAndServeBells
      // clears mediaHost once it has stopped.
      mediaHost.stop();
    }
    if (server != null)
    {
      server.stop(0);
    }
  }

  /**
   * Launches the screen and records the cache's broadcasts from then on: a STATUS_CHANGE as "="
   * and the status it names, the others by their last word.
   */
  @SuppressWarnings("unchecked")
  private void launch() throws Exception
  {
    host = new AppHost();
    controller = (ActivityController<Audio485337>) host.launch();
    activity = controller.get();
    // An intent with a STATUS extra becomes "=" plus that status, for example "=QUEUED". Any other
    // intent becomes its action without the prefix, for example "ALREADY_IN_CACHE".
    broadcasts = host.record(anIntent -> (anIntent.hasExtra("com.elnolor.arianag.extra.STATUS")
        ? "=" + anIntent.getStringExtra("com.elnolor.arianag.extra.STATUS") : anIntent.getAction().substring(CACHE.length())),
        CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "CANCELLED", CACHE + "DELETED",
        CACHE + "ERROR", CACHE + "ALREADY_IN_CACHE");
  }

  private void launchWithMediaHost() throws Exception
  {
    // May be null when port 8765 is already held.
    mediaHost = AppHost.startMediaHost();
    launch();
  }

  /**
   * The screen opens with the media host (its first start needs the feed), then this answers for
   * the track.
   */
  private void launchAndServeBells(HttpHandler aHandler) throws Exception
  {
    launchWithMediaHost();
    // Frees port 8765 before binding a server that answers only /bells.wav.
    mediaHost.stop();
    mediaHost = null;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    // A thread pool keeps a slow handler from holding up other exchanges.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/bells.wav", aHandler);
    server.start();
  }

  private AudioCacheService cache()
  {
    return host.service(AudioCacheService.class.getName());
  }

  private AudioService player()
  {
    return host.service(AudioService.class.getName());
  }

  private File bellsFile()
  {
    // The path where the cache keeps, or would keep, the Bells file.
    return new File(cache().getFilePath(BELLS));
  }

  private void pick(String aTitle)
  {
    AppHost.pickFromRowMenu(AppHost.row(activity, 2), aTitle);
  }

  private List<String> menu()
  {
    return AppHost.rowMenuTitles(AppHost.row(activity, 2));
  }

  private Notification downloadNotification()
  {
    // Null when no download notification is posted or it was cancelled.
    return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFileOnceDownloaded() throws Exception
  {
    launchWithMediaHost();
    // Records the notification's maximum progress at each PROGRESS broadcast. The assert below
    // expects exactly one such broadcast, with a maximum equal to the file's byte length.
    List<Integer> progress = host.record(anIntent -> downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX),
        "com.elnolor.arianag.FileDownloader.broadcast.PROGRESS");
    pick("Download and play");

    // The screen is gone when the download ends, and so is the player that it only bound.
    controller.pause().stop().destroy();
    // Settles until the player runs the downloaded track; false after five seconds would fail the
    // test.
    assertTrue(host.settle(() -> player().isPlaying(), 300));
    assertEquals(Arrays.asList((int) new File("stubs/media/bells.wav").length()), progress);
    assertEquals("Bells", player().getCurrentItem().title);
    assertFalse(player().isStreaming());
    // The player's source is the cached file's path rather than the address.
    assertEquals(DataSource.toDataSource(bellsFile().getPath()),
        shadowOf((MediaPlayer) ReflectionHelpers.getField(player(), "player")).getDataSource());
  }

  @Test
  public void downloadCachesTheTrackAndOffersToDeleteIt() throws Exception
  {
    launchWithMediaHost();
    pick("Download");
    host.settle();
    // Status changes and the matching action broadcasts interleave in this order for a download
    // that succeeds.
    assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), broadcasts);
    assertArrayEquals(Files.readAllBytes(new File("stubs/media/bells.wav").toPath()), Files.readAllBytes(bellsFile().toPath()));
    assertTrue(cache().isCached(BELLS));
    List<String> titles = menu();
    assertTrue(titles.contains("Delete download"));
    // The menu offers deletion instead of downloading once the track is cached.
    assertFalse(titles.contains("Download"));
    assertNull(downloadNotification());

    // Asked again, it answers that the file is there.
    broadcasts.clear();
    // Calls the service directly for an address whose file is already cached.
    cache().downloadFile(BELLS);
    host.settle();
    assertEquals(Arrays.asList("=READY", "ALREADY_IN_CACHE"), broadcasts);
    assertNull(downloadNotification());
  }

  @Test
  public void cancelDownloadStopsItMidway() throws Exception
  {
    launchAndServeBells(anExchange ->
    {
      anExchange.getResponseHeaders().set("Content-Type", "audio/wav");
      // Announces 1 MiB but sends 500 chunks of 1 KiB, one every 20 ms, so the body takes about 10
      // s and the download is still running when it is cancelled.
      anExchange.sendResponseHeaders(200, 1 << 20);
      try (OutputStream out = anExchange.getResponseBody())
      {
        for (int i = 0; i < 500; i++)
        {
          out.write(new byte[1024]);
          out.flush();
          Thread.sleep(20);
        }
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    });
    pick("Download");
    // The downloader works on its own thread while the screen goes on.
    host.service(FileDownloader.class.getName()).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
    // Waits up to five real seconds, idling the main looper, for DOWNLOADING so that the cancel
    // lands mid-transfer.
    for (long end = System.currentTimeMillis() + 5000; !broadcasts.contains("DOWNLOADING") && System.currentTimeMillis() < end; )
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    pick("Cancel download");
    host.settle();
    assertTrue(broadcasts.contains("=CANCELLED"));
    assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(BELLS).status);
    // Neither the partial ".part" file nor the final file is left behind.
    assertFalse(new File(bellsFile() + ".part").exists());
    assertFalse(bellsFile().exists());
    assertNull(downloadNotification());
  }

  @Test
  public void deleteDownloadRemovesTheFile() throws Exception
  {
    launchWithMediaHost();
    pick("Download");
    host.settle();
    File file = bellsFile();
    pick("Delete download");
    // Settles until DELETED arrives, since deletion is reported only by broadcast.
    assertTrue(host.settle(() -> broadcasts.contains("DELETED"), 300));
    assertFalse(file.exists());
    assertFalse(cache().isCached(BELLS));
    // A deleted download goes back to READY, so the menu offers Download again.
    assertEquals(CacheItem.Status.READY, cache().getCacheItem(BELLS).status);
    assertTrue(menu().contains("Download"));
  }

  @Test
  public void anHtmlAnswerIsAnErrorNotACachedFile() throws Exception
  {
    launchAndServeBells(anExchange ->
    {
      // A 200 answer with an HTML page instead of audio.
      byte[] page = "<html><body>Moved</body></html>".getBytes();
      anExchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      anExchange.sendResponseHeaders(200, page.length);
      anExchange.getResponseBody().write(page);
      anExchange.close();
    });
    pick("Download");
    host.settle();
    // The download starts normally and then ends in ERROR rather than DOWNLOADED.
    assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=ERROR", "ERROR"), broadcasts);
    assertFalse(cache().isCached(BELLS));
    assertFalse(bellsFile().exists());
    assertFalse(new File(bellsFile() + ".part").exists());
    assertTrue(menu().contains("Download"));
    assertNull(downloadNotification());
  }

  @Test
  public void restartRewindsTheCurrentTrack() throws Exception
  {
    launchWithMediaHost();
    // Plays Bells, moves it to 2000 ms, pauses it, and stores the same position in the cache, so
    // Restart has something to reset in both.
    AppHost.row(activity, 2).performClick();
    host.settle();
    player().seekTo(2000);
    activity.findViewById(R.id.pause).performClick();
    host.settle();
    cache().setCachedPosition(BELLS, 2000);
    pick("Restart");
    // Checked right away, without settling: the reset is done by the time the menu choice's
    // main-thread work has run.
    assertEquals(0, player().getCurrentPosition());
    assertEquals(0, cache().getCacheItem(BELLS).position);
  }

  @Test
  public void theRecordsAreSavedAndLoadedBackWithTheSharedOnesMerged() throws Exception
  {
    // Left from before: records of this screen's file and of the file that all screens shared.
    String episode1 = "http://localhost:8765/episode1.wav", episode2 = "http://localhost:8765/episode2.wav";
    Context app = RuntimeEnvironment.getApplication();
    AudioCacheMap records = new AudioCacheMap(null);
    records.setStatus(episode1, CacheItem.Status.CANCELLED);
    // The screen's own record file holds episode1 as CANCELLED.
    records.write(app, "Audio485337_cache.dat");
    records = new AudioCacheMap(null);
    records.setStatus(episode2, CacheItem.Status.ERROR);
    // The shared record file holds episode2 as ERROR.
    records.write(app, "audio_cache.dat");

    launchWithMediaHost();
    // Startup merges the shared file into the screen's records and removes it; the test waits for
    // the file to vanish.
    assertTrue(host.settle(() -> !app.getFileStreamPath("audio_cache.dat").exists(), 300));
    pick("Download");
    host.settle();

    // A new process opens the screen again.
    launch();
    assertTrue(cache().isCached(BELLS));
    assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(episode1).status);
    assertEquals(CacheItem.Status.ERROR, cache().getCacheItem(episode2).status);
    assertTrue(menu().contains("Delete download"));
  }

  @Test
  public void aFreshStartForgetsADownloadWhoseFileIsGone() throws Exception
  {
    AudioCacheMap records = new AudioCacheMap(null);
    // The record claims that Bells is downloaded and cached, but no file is written for it.
    records.setFileName(BELLS, records.makeFileName(BELLS));
    records.setCached(BELLS, true);
    records.setStatus(BELLS, CacheItem.Status.DOWNLOADED);
    records.write(RuntimeEnvironment.getApplication(), "Audio485337_cache.dat");

    launchWithMediaHost();
    // Checked straight after launch, with no extra settling: the loaded record no longer counts as
    // cached.
    assertFalse(cache().isCached(BELLS));
    assertTrue(menu().contains("Download"));
  }

  @Test
  public void aDownloadForACacheFileNoLongerOpenIsRecordedInThatFile() throws Exception
  {
    launchWithMediaHost();
    pick("Download");
    // Another screen opens its own cache file before the download ends.
    cache().selectFile("Audio485311_cache.dat");
    host.settle();
    assertTrue(broadcasts.contains("DOWNLOADED"));
    // The finished download is absent from the newly selected records and is found only in the
    // file that was open when it started.
    assertFalse(cache().hasEntry(BELLS));
    AudioCacheMap first = AudioCacheMap.read(activity, "Audio485337_cache.dat");
    assertTrue(first.isCached(BELLS));
    assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(BELLS));
    assertTrue(new File(first.getFilePath(BELLS)).exists());
    assertNull(downloadNotification());
  }

  @Test
  public void cacheSyncReconcilesTheRecordsWithTheFilesAndThePlayer() throws Exception
  {
    launchWithMediaHost();
    String episode1 = "http://localhost:8765/episode1.wav", episode2 = "http://localhost:8765/episode2.wav";
    pick("Download");
    cache().downloadFile(episode1);
    host.settle();
    // Starts Bells playing, so the sync can tell which track the player holds.
    AppHost.row(activity, 2).performClick();
    host.settle();

    // Behind the cache's back: a file vanishes, a finished download is not marked cached, one is
    // left queued, and a track that no longer plays is still marked as streaming.
    assertTrue(new File(cache().getFilePath(episode1)).delete());
    // Sets up all four mismatches described above before the screen goes away.
    cache().markCached(BELLS, false);
    cache().setStatus(BELLS, CacheItem.Status.DOWNLOADED);
    cache().setStatus(episode2, CacheItem.Status.QUEUED);
    cache().setStatus("http://localhost:8765/radio", CacheItem.Status.STREAMING);
    // Stopping and restarting the screen sets off the cache's reconciliation.
    controller.stop();
    host.settle();
    controller.restart();
    // The queued episode2 is downloaded by the sync; the test waits until it is cached.
    assertTrue(host.settle(() -> cache().isCached(episode2), 300));
    // episode1's record loses its cached flag because its file is gone.
    assertFalse(cache().isCached(episode1));
    assertTrue(cache().isCached(BELLS));
    // Bells has its file, so it counts as cached again, and because the player holds it, its
    // status becomes PLAYING.
    assertEquals(CacheItem.Status.PLAYING, cache().getCacheItem(BELLS).status);
    // The radio entry no longer plays, so STREAMING turns into STOPPED.
    assertEquals(CacheItem.Status.STOPPED, cache().getCacheItem("http://localhost:8765/radio").status);
  }
}

/*
 * Tests the Track info dialog for asset, downloaded and live-radio rows of the playlist. Radio
 * tests either read the running media host's status page or stop that host and bind their own
 * server to port 8765. That server's /7.html counts requests in asked and answers only once the
 * gate opens. Helpers pick the menu entry, wait through host.settle for an AlertDialog and read
 * its rows by resource name. The @After opens the gate so that a blocked handler can finish, then
 * frees the port.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;


@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ScreenTest
{
  /**
   * lastBadHtml is compared with this stream URL, not with the /7.html address that is fetched.
   */
  private static final String RADIO = "http://localhost:8765/radio";
  private static final String RADIO_TEXT = "A live stream that never ends.";
  /**
   * Current, status, peak, maximum and unique listeners, then bitrate, then the song title, so the
   * dialog title gains "Song".
   */
  private static final String STATUS = "<html><body>1,1,1,32,1,64,Song</body></html>";

  private HttpServer server;
  private final AtomicInteger asked = new AtomicInteger();
  private final CountDownLatch gate = new CountDownLatch(1);

  @After
  public void stopServer()
  {
    gate.countDown();
    if (server != null)
    {
      // A delay of 0 closes the port at once, so the next test's media host can bind 8765.
      server.stop(0);
    }
  }

  /**
   * Serves /7.html on the radio's port, counting requests and answering once the gate opens.
   */
  private void serveStatus(String aPage, boolean anOpenGate) throws Exception
  {
    // The media host holds port 8765, so it is stopped before this server binds there; nulling it
    // keeps ScreenTest's @After from stopping it a second time.
    mediaHost.stop();
    mediaHost = null;
    if (anOpenGate)
    {
      gate.countDown();
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    server.createContext("/7.html", anExchange ->
    {
      asked.incrementAndGet();
      try
      {
        // The wait ends after five seconds at most, and the page is sent even when the gate never
        // opened.
        gate.await(5, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      byte[] body = aPage.getBytes(StandardCharsets.UTF_8);
      anExchange.sendResponseHeaders(200, body.length);
      anExchange.getResponseBody().write(body);
      anExchange.close();
    });
    server.start();
  }

  private boolean infoShowing()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // ProgressDialog is a Dialog but not this support-library AlertDialog, so the progress shown
    // during a fetch doesn't count as the info dialog.
    return dialog instanceof AlertDialog && dialog.isShowing();
  }

  /**
   * Picks "Track info" from a row's menu and waits for the info dialog.
   */
  private AlertDialog trackInfo(int aRow)
  {
    AppHost.pickFromRowMenu(AppHost.row(activity, aRow), "Track info");
    // settle must see the dialog within 5000 ms or the test fails; the dialog is then the latest
    // one shown.
    assertTrue(host.settle(this::infoShowing, 5000));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * The info dialog's title, then the artist, album, year, status and description rows, each
   * null when its heading, line and text are hidden.
   */
  private List<String> rows(Dialog aDialog)
  {
    List<String> rows = new ArrayList<>();
    rows.add(((TextView) aDialog.findViewById(R.id.title_text)).getText().toString());
    for (String name : new String[] {"artist", "album", "year", "shoutcast", "description"})
    {
      // A section's heading, line and text must share one visibility, so a half-hidden section
      // fails here instead of reading as null.
      int visibility = aDialog.findViewById(id(name + "_heading")).getVisibility();
      assertEquals(visibility, aDialog.findViewById(id(name + "_line")).getVisibility());
      TextView text = aDialog.findViewById(id(name + "_text"));
      assertEquals(visibility, text.getVisibility());
      rows.add(visibility == View.VISIBLE ? text.getText().toString() : null);
    }
    return rows;
  }

  private int id(String aName)
  {
    // getIdentifier gives 0 for a name that has no id.
    return activity.getResources().getIdentifier(aName, "id", activity.getPackageName());
  }

  @Test
  public void liveStreamShowsTheHostsStatusAndSong() throws Exception
  {
    // One listener on the stream.
    InputStream listener = new URL(RADIO).openStream();
    // Reading one byte means the server has already counted this connection before the status is
    // asked for.
    assertTrue(listener.read() >= 0);
    try
    {
      // Row 3 is the radio; with one open listener every count is 1, and the title gains the media
      // host's song name after a blank line.
      AlertDialog dialog = trackInfo(3);
      assertEquals(Arrays.asList("Local Radio\n\nEvening Tones", null, null, null,
          "Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps", RADIO_TEXT),
          rows(dialog));
      // The progress dialog went before it.
      Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
      // The second-last shown dialog must be the progress dialog, already closed once the info
      // dialog appears.
      assertTrue(progress instanceof ProgressDialog);
      assertFalse(progress.isShowing());
    }
    finally
    {
      listener.close();
    }
  }

  @Test
  public void offlineStreamWithoutSongShowsTheStationTitle() throws Exception
  {
    // Fields 0,0,0,32,0,0 and an empty song: status 0 shows as Offline, and the title stays the
    // bare station name.
    serveStatus("<html><body>0,0,0,32,0,0,</body></html>", true);
    assertEquals(Arrays.asList("Local Radio", null, null, null,
        "Offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 0 kbps", RADIO_TEXT),
        rows(trackInfo(3)));
  }

  @Test
  public void aBadStatusHostShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception
  {
    serveStatus("<html><body>Not found</body></html>", true);
    trackInfo(3).dismiss();
    assertEquals(RADIO, activity.lastBadHtml);
    // The second dialog is built from the recorded bad URL without another request, which asked
    // staying at 1 confirms.
    assertEquals(Arrays.asList("Local Radio", null, null, null, null, RADIO_TEXT), rows(trackInfo(3)));
    assertEquals(1, asked.get());

    // A host that is down.
    server.stop(0);
    server = null;
    // With nothing on the port the fetch fails outright; the dialog still shows title and
    // description, and the URL is recorded in lastBadHtml.
    activity = (Audio485337) host.launch().get();
    assertEquals(Arrays.asList("Local Radio", null, null, null, null, RADIO_TEXT), rows(trackInfo(3)));
    assertEquals(RADIO, activity.lastBadHtml);
  }

  @Test
  public void assetAndUrlTracksShowTitleAndDescription()
  {
    // Rows 0 and 2 need no status fetch, so only title and description show.
    assertEquals(Arrays.asList("Chime", null, null, null, null, "A two-note chime bundled with the app."),
        rows(trackInfo(0)));
    ShadowDialog.getLatestDialog().dismiss();
    assertEquals(Arrays.asList("Bells", null, null, null, null, "Three bells, downloaded from the media host."),
        rows(trackInfo(2)));
    ShadowDialog.getLatestDialog().dismiss();

    // An asset that can't be opened.
    ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(1).uri = "missing.wav";
    assertEquals(Arrays.asList("Beep", null, null, null, null, "A short beep bundled with the app."),
        rows(trackInfo(1)));
  }

  @Test
  public void cancellingTheProgressStopsTheFetch() throws Exception
  {
    // The gate stays closed, so the request is held in the handler while the progress dialog is
    // cancelled.
    serveStatus(STATUS, false);
    AppHost.pickFromRowMenu(AppHost.row(activity, 3), "Track info");
    // Taken now because cancelling clears activity.trackInfoTask.
    TrackInfoTask task = activity.trackInfoTask;
    assertTrue(host.settle(() -> asked.get() == 1, 5000));
    ShadowDialog.getLatestDialog().cancel();
    host.settle();
    assertTrue(task.isCancelled());
    assertNull(activity.trackInfoTask);
    assertNull(activity.pendingItem);

    // Releasing the answer afterwards must not bring up the info dialog, so settle has to time out
    // and return false.
    gate.countDown();
    assertFalse(host.settle(this::infoShowing, 1000));
  }

  @Test
  public void aFetchAndAnOpenInfoDialogComeBackAfterRecreation() throws Exception
  {
    serveStatus(STATUS, false);
    AppHost.pickFromRowMenu(AppHost.row(activity, 3), "Track info");
    assertTrue(host.settle(() -> asked.get() == 1, 5000));
    // Recreated while the request is held; the new activity must take over the fetch and show its
    // result once the gate opens.
    controller.recreate();
    activity = controller.get();
    gate.countDown();
    assertTrue(host.settle(this::infoShowing, 5000));
    Dialog dialog = ShadowDialog.getLatestDialog();
    List<String> shown = rows(dialog);
    assertEquals("Local Radio\n\nSong", shown.get(0));

    // Recreated with the dialog open: the old dialog must be closed and a new one showing the same
    // rows must take its place.
    controller.recreate();
    activity = controller.get();
    assertFalse(dialog.isShowing());
    assertTrue(infoShowing());
    assertEquals(shown, rows(ShadowDialog.getLatestDialog()));
  }

  @Test
  public void parseReadsTheStatusLineAndRejectsOtherPages()
  {
    // Trace: 3,1,5,32,2,128 fill current, status, peak, maximum, unique and bitrate in that order;
    // everything after the sixth comma, commas included, is the song title.
    ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><body>3,1,5,32,2,128,Artist, Song, Live</body></html>");
    assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128), Arrays.asList(metadata.currentListeners, metadata.status,
        metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
    assertEquals("Artist, Song, Live", metadata.getSongTitle());
    assertNull(ShoutcastMetadata.parse("<html><body>Not found</body></html>"));
    // Non-numeric fields without the html wrapper give null too, as does a page without a status
    // line.
    assertNull(ShoutcastMetadata.parse("a,b,c,d,e,f,g"));
  }
}

/*
 * Serves media files, a looping WAV stream and a status line built from the open /radio
 * connections; unlike a configurable Shoutcast server, its listener limit is fixed at
 * MAX_LISTENERS.
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the podcast host and the Shoutcast radio server that the sample playlist names. It
 * serves, on 127.0.0.1 (port 8765 unless told otherwise):
 * - /NAME: a file of the media folder (stubs/media); in an .xml file ${base} becomes this host's
 *   address, so the podcast feed's enclosures point back here;
 * - /radio: the one .wav file of the media folder whose name has a capital letter, streamed
 *   endlessly at its own byte rate, like a live stream;
 * - /7.html: Shoutcast's status line
 *   CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, counted
 *   from the /radio connections that are open now and taken from the streamed file.
 *
 * Run it with: java stubs/host/mediahost/MediaHost.java [port] [media folder]
 */
public final class MediaHost
{
  /**
   * The most listeners the radio takes at once; more connections are refused.
   */
  static final int MAX_LISTENERS = 32;

  private final File mediaFolder;
  private final File radioFile;
  private final HttpServer server;
  private final List<String> listeners = new ArrayList<>();
  private int peakListeners;

  public MediaHost(int aPort, File aMediaFolder) throws IOException
  {
    mediaFolder = aMediaFolder;
    File found = null;
    for (File file : aMediaFolder.listFiles())
    {
      if (file.getName().endsWith(".wav") && Character.isUpperCase(file.getName().charAt(0)))
      {
        found = file;
      }
    }
    radioFile = found;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
    server.setExecutor(Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "media-host");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", this::serveFile);
    server.createContext("/radio", this::streamRadio);
    server.createContext("/7.html", this::serveStatus);
  }

  public MediaHost start()
  {
    server.start();
    return this;
  }

  public void stop()
  {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException
  {
    int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    File folder = new File(args.length > 1 ? args[1] : "stubs/media");
    new MediaHost(port, folder).start();
    System.out.println("Media host on http://127.0.0.1:" + port + "/ serving " + folder);
  }

  private static void send(HttpExchange anExchange, int aCode, String aType, byte[] aBody) throws IOException
  {
    anExchange.getResponseHeaders().set("Content-Type", aType);
    anExchange.sendResponseHeaders(aCode, aBody.length);
    try (OutputStream out = anExchange.getResponseBody())
    {
      out.write(aBody);
    }
  }

  private void serveFile(HttpExchange anExchange) throws IOException
  {
    String name = anExchange.getRequestURI().getPath().substring(1);
    File file = new File(mediaFolder, name);
    if (name.isEmpty() || name.contains("/") || !file.isFile())
    {
      send(anExchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] body = Files.readAllBytes(file.toPath());
    if (name.endsWith(".xml"))
    {
      String base = "http://" + anExchange.getRequestHeaders().getFirst("Host");
      send(anExchange, 200, "application/rss+xml",
          new String(body, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8));
    }
    else
    {
      send(anExchange, 200, (name.endsWith(".wav") ? "audio/wav" : "application/octet-stream"), body);
    }
  }

  /**
   * The byte rate of a .wav file (bytes 28 to 31 of its header).
   */
  private static int byteRate(byte[] aWave)
  {
    return ByteBuffer.wrap(aWave, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  private void streamRadio(HttpExchange anExchange) throws IOException
  {
    String listener = anExchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (listeners)
    {
      if (radioFile == null || listeners.size() >= MAX_LISTENERS)
      {
        send(anExchange, 503, "text/html", "<html><body>Unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
        return;
      }
      listeners.add(listener);
      peakListeners = Math.max(peakListeners, listeners.size());
    }
    try
    {
      byte[] wave = Files.readAllBytes(radioFile.toPath());
      // The header says the data never ends; the samples after it repeat forever.
      byte[] header = new byte[44];
      System.arraycopy(wave, 0, header, 0, 44);
      ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
      int rate = byteRate(wave);
      anExchange.getResponseHeaders().set("Content-Type", "audio/wav");
      anExchange.sendResponseHeaders(200, 0);
      OutputStream out = anExchange.getResponseBody();
      out.write(header);
      for (int position = 44; ; )
      {
        int length = Math.min(rate / 10, wave.length - position);
        out.write(wave, position, length);
        out.flush();
        position = (position + length >= wave.length ? 44 : position + length);
        Thread.sleep(1000L * length / rate);
      }
    }
    catch (IOException | InterruptedException e)
    {
      // The listener has gone.
    }
    finally
    {
      synchronized (listeners)
      {
        listeners.remove(listener);
      }
      anExchange.close();
    }
  }

  private void serveStatus(HttpExchange anExchange) throws IOException
  {
    int current, peak, unique;
    synchronized (listeners)
    {
      current = listeners.size();
      peak = peakListeners;
      Set<String> addresses = new HashSet<>(listeners);
      unique = addresses.size();
    }
    int status = (radioFile != null ? 1 : 0);
    int bitrate = 0;
    String songTitle = "";
    if (radioFile != null)
    {
      // Unlike Shoutcast, which reports the source's bitrate and current song, bitrate comes from
      // the WAV byte rate (16000 bytes a second × 8 / 1000 = 128 kbps) and the song is the file
      // name without .wav, underscores turned to spaces.
      bitrate = byteRate(Files.readAllBytes(radioFile.toPath())) * 8 / 1000;
      songTitle = radioFile.getName().replaceFirst("\\.wav$", "").replace('_', ' ');
    }
    String line = current + "," + status + "," + peak + "," + MAX_LISTENERS + "," + unique + "," + bitrate + "," + songTitle;
    send(anExchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }
}

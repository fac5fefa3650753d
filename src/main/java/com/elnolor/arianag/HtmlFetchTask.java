/*
 * Builds the address of the status page /7.html on the same protocol, host and port as a stream
 * address, fetches it with a browser user agent and hands its text to ShoutcastMetadata.parse. Any
 * failure to connect or read, and any answer other than 200, gives a null result instead of an
 * exception.
 */
package com.elnolor.arianag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html from the host of a Shoutcast stream and parses it. The result is
 * null when the host can't be reached or answers something else.
 */
public class HtmlFetchTask extends TrackInfoTask<String>
{
  public interface ResultListener extends TrackInfoTask.ResultListener
  {
  }

  /**
   * Gets parsed metadata, or the page and a negative status code when it could not be parsed.
   */
  public interface LoadListener
  {
    void onResult(ShoutcastMetadata data);

    void onError(String result, int statusCode);
  }

  public HtmlFetchTask(ResultListener aListener)
  {
    super(aListener);
  }

  @Override
  protected ShoutcastMetadata doInBackground(String... someStreamUris)
  {
    try
    {
      // Only the first argument is used; a malformed address throws MalformedURLException, which
      // is an IOException and so also yields null.
      URL stream = new URL(someStreamUris[0]);
      // The path, query and fragment of the stream address are dropped, and port -1 keeps the
      // protocol's default port.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
          stream.getPort(), "/7.html").openConnection();
      // Shoutcast servers answer a player's user agent with the stream, and a browser's with the page.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          return null;
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[4096];
        // Reading stops at the end of the stream, on cancel, or once 64 KiB have been collected;
        // the size check comes before each write, so the page can grow by up to one buffer past
        // that.
        for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536 && !isCancelled(); )
        {
          page.write(buffer, 0, n);
        }
        return ShoutcastMetadata.parse(page.toString("UTF-8"));
      }
      finally
      {
        // Runs on every path after the connection is opened, including the early null return.
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }
}

/*
 * Answers every track-info request with the empty Shoutcast metadata and ignores the addresses it
 * is given, so the listener always gets the no-stream result.
 */
package com.elnolor.arianag;

/**
 * Track info for a remote audio file. Only a live Shoutcast stream has a status page
 * (HtmlFetchTask); a file at an address has no stream metadata, so the result is the empty
 * metadata.
 */
public class StreamMetadataTask extends TrackInfoTask<String>
{
  public StreamMetadataTask(ResultListener aListener)
  {
    super(aListener);
  }

  @Override
  protected ShoutcastMetadata doInBackground(String... someUris)
  {
    return ShoutcastMetadata.empty();
  }
}

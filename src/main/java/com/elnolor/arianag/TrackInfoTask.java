/*
 * Base of the background tasks that fetch a track's Shoutcast metadata: a subclass supplies
 * doInBackground, and its result goes to the listener.
 */
package com.elnolor.arianag;

import android.os.AsyncTask;

/**
 * Gets the stream metadata of a track in the background and hands it to its listener on the main
 * thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata>
{
  public interface ResultListener
  {
    void onResult(ShoutcastMetadata metadata);
  }

  private final ResultListener listener;

  protected TrackInfoTask(ResultListener aListener)
  {
    listener = aListener;
  }

  @Override
  protected void onPostExecute(ShoutcastMetadata aMetadata)
  {
    // Runs on the main thread with whatever doInBackground returned, so the listener must not be
    // null.
    listener.onResult(aMetadata);
  }
}

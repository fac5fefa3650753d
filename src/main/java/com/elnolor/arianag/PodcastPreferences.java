/*
 * Reads the stream type stored under stream_type, or STREAM when it is unset; a stored name that
 * is no StreamType constant makes valueOf throw IllegalArgumentException.
 */
package com.elnolor.arianag;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, in the app's default preferences.
 */
public final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  public static StreamType getStreamType(Context aContext)
  {
    String name = PreferenceManager.getDefaultSharedPreferences(aContext)
        .getString("stream_type", StreamType.STREAM.name());
    return StreamType.valueOf(name);
  }
}

/*
 * Declares the callback that receives a track's tags.
 */
package com.elnolor.arianag;

/**
 * Gets the tags of a track; null when it has none.
 */
public interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo trackInfo);
}

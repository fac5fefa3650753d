/*
 * Holds three tag strings, each empty rather than null by default.
 */
package com.elnolor.arianag;

/**
 * The tags of a track file.
 */
public class TrackInfo
{
  public String artist = "";
  public String album = "";
  public String year = "";
}

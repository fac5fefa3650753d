/*
 * Turns a Shoutcast status page into an immutable record of six counts and a song title. A shared
 * all-zero instance stands for tracks that have no stream metadata.
 */
package com.elnolor.arianag;

import android.text.Html;

/**
 * The status of a Shoutcast stream, as its server's /7.html page gives it:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastMetadata
{
  /**
   * All six numbers are 0 and the title is empty, so status reads as offline.
   */
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(new int[6], "");

  public final int currentListeners;
  /**
   * 1 while the stream has a source, 0 while it is offline.
   */
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  public final int bitrate;
  private final String songTitle;

  private ShoutcastMetadata(int[] someNumbers, String aSongTitle)
  {
    currentListeners = someNumbers[0];
    status = someNumbers[1];
    peakListeners = someNumbers[2];
    maxListeners = someNumbers[3];
    uniqueListeners = someNumbers[4];
    bitrate = someNumbers[5];
    songTitle = aSongTitle;
  }

  /**
   * No metadata: the one instance that the track info dialog shows without stream lines.
   */
  static ShoutcastMetadata empty()
  {
    return EMPTY;
  }

  /**
   * Null when the page is not a Shoutcast status line. The song title may hold commas.
   */
  static ShoutcastMetadata parse(String aPage)
  {
    // fromHtml drops the page's tags first. The split limit of 7 keeps any later commas in the
    // title: "3,1,9,100,5,128,Song, Part 2" gives the title "Song, Part 2", and fewer than seven
    // fields is not a status line.
    String[] fields = Html.fromHtml(aPage).toString().trim().split(",", 7);
    if (fields.length != 7)
    {
      return null;
    }
    int[] numbers = new int[6];
    try
    {
      // The first six fields must each be a whole number once trimmed; one bad field rejects the
      // whole page.
      for (int i = 0; i < numbers.length; i++)
      {
        numbers[i] = Integer.parseInt(fields[i].trim());
      }
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    return new ShoutcastMetadata(numbers, fields[6].trim());
  }

  public String getSongTitle()
  {
    return songTitle;
  }
}

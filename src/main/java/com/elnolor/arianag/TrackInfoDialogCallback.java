/*
 * Takes fetched track metadata and copies it into the owner's track-info fields before dismissing
 * dialog 3 and showing dialog 2. Title and description always come from the item. Artist, album
 * and year come from the TrackInfo, or become empty strings when it is null, and the Shoutcast
 * text is always cleared.
 */
package com.elnolor.arianag;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
  final Audio485337 owner;
  final AudioItem item;

  TrackInfoDialogCallback(final Audio485337 anOwner, final AudioItem anItem)
  {
    owner = anOwner;
    item = anItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo aTrackInfo)
  {
    owner.removeDialog(3);

    // Title
    owner.trackInfoTitle = item.title;

    // MP3 metadata
    if (aTrackInfo != null)
    {
      owner.trackInfoArtist = aTrackInfo.artist;
      owner.trackInfoAlbum = aTrackInfo.album;
      owner.trackInfoYear = aTrackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    // Shoutcast stream metadata
    owner.trackInfoShoutcast = "";

    // Description
    owner.trackInfoDescription = item.description;

    // Display
    owner.showingTrackInfo = true;
    owner.lastBadHtml = null;
    owner.showDialog(2);
  }
};

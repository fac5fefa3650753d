/*
 * Fills the owner's track-info fields from the item's title and description only, blanking artist,
 * album, year and Shoutcast text, then clears lastBadHtml and shows dialog 2 in place of dialog 3.
 */
package com.elnolor.arianag;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio485337 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(final Audio485337 anOwner, final AudioItem anItem)
  {
    owner = anOwner;
    item = anItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);

    owner.lastBadHtml = null;

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
};

package com.elnolor.arianag;

/**
 * Fills the owner's info fields for one item, then shows dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
  final Audio485311 owner;
  final AudioItem item;

  TrackInfoDialogCallback(final Audio485311 anOwner, final AudioItem anItem)
  {
    owner = anOwner;
    item = anItem;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo aTrackInfo)
  {
    // Dialog 3 is removed before the info dialog is shown.
    owner.removeDialog(3);

    // Title
    owner.dismissTrackInfoAndOrErrorDialog();
    owner.infoTitle = item.title;

    // MP3 metadata
    if (aTrackInfo != null)
    {
      owner.infoArtist = aTrackInfo.artist;
      owner.infoAlbum = aTrackInfo.album;
      owner.infoYear = aTrackInfo.year;
    }
    else
    {
      // Without track info, the MP3 fields are blanked so values from a previously shown item do
      // not carry over.
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }

    // Shoutcast stream metadata
    owner.infoShoutcast = "";

    // Description
    owner.infoDescription = item.description;

    owner.updateAddToFavoritesButton();

    // Display
    owner.showingTrackInfo = true;
    owner.clearLastBadHtml();
    owner.showDialog(2);
  }
};

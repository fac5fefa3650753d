package com.elnolor.arianag;

/**
 * Same display as TrackInfoDialogCallback, but without track metadata. Every metadata field is
 * blanked.
 */
final class ShowTrackInfoRunnable implements Runnable
{
  final Audio485311 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(final Audio485311 anOwner, final AudioItem anItem)
  {
    owner = anOwner;
    item = anItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);

    owner.dismissTrackInfoAndOrErrorDialog();
    owner.clearLastBadHtml();

    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;

    owner.updateAddToFavoritesButton();

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
};

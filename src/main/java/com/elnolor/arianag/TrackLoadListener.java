/*
 * Passes the HTML fetch outcome for one item back to the owner: a result goes with the item to
 * onTrackInfoReady.
 */
package com.elnolor.arianag;

final class TrackLoadListener implements HtmlFetchTask.LoadListener
{
  final Audio485337 owner;
  final AudioItem item;

  TrackLoadListener(final Audio485337 anOwner, final AudioItem anItem)
  {
    owner = anOwner;
    item = anItem;
  }

  @Override // #LoadListener
  public final void onResult(final ShoutcastMetadata aShoutcastMetadata)
  {
    owner.onTrackInfoReady(item, aShoutcastMetadata);
  }

  @Override // #LoadListener
  public final void onError(final String aResult, final int anErrorCode)
  {
    // Error codes -3 and -1 both store the returned text in lastBadHtml; any other code leaves it
    // unchanged.
    switch (anErrorCode)
    {
      case -3 :
        ;

      case -1 :
        // Keep the content returned with these errors
        owner.lastBadHtml = aResult;
        break;
    }
  }
}

package com.elnolor.arianag;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * fields are cleared.
 */
final class Audio485337$18 implements Runnable {
	final AudioItem val$item;
	final Audio485337 this$0;
	
	Audio485337$18(Audio485337 this$0, AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.lastBadHtml = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

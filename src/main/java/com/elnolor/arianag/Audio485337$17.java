package com.elnolor.arianag;

final class Audio485337$17 implements TrackInfoCallback {
	final AudioItem val$item;
	final Audio485337 this$0;
	
	Audio485337$17(Audio485337 this$0, AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * A null trackInfo blanks artist, album and year, so nothing from an earlier track shows in
	 * dialog 2.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) { 
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.lastBadHtml = null;
		this$0.showDialog(2);
	}
}

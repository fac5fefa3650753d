package com.elnolor.arianag;

/**
 * Fetch listener for one item. Any status code other than the two below is ignored, leaving
 * lastBadHtml unchanged.
 */
final class Audio485337$16 implements HtmlFetchTask.LoadListener {
	final Audio485337 this$0;
	final AudioItem val$item;
	
	Audio485337$16(Audio485337 this$0, AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void onResult(ShoutcastMetadata data) {
		this$0.onTrackInfoReady(val$item, data);
	}

	@Override
	public void onError(final String result, int statusCode) {
		// Only these two status codes keep the returned text.
		switch (statusCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = result;
			break;
		}
	}
}

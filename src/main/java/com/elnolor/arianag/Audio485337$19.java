package com.elnolor.arianag;

import android.widget.Toast;

final class Audio485337$19 implements Runnable {
	final Audio485337 this$0;	
	
	Audio485337$19(Audio485337 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		// Removes dialog 3, then shows a long toast that track info is unavailable.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

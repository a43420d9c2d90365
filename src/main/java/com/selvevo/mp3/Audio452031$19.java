package com.selvevo.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be retrieved.
 */
final class Audio452031$19 implements Runnable {
	final Audio452031 this$0;

	Audio452031$19(Audio452031 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

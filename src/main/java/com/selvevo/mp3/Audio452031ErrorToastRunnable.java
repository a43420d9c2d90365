/*
 * Closes the owner's dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.selvevo.mp3;

import android.widget.Toast;

final class Audio452031ErrorToastRunnable implements Runnable {
	final Audio452031 owner;

	Audio452031ErrorToastRunnable(Audio452031 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Posted as a Runnable, it closes the owner's dialog 3 and shows a long toast saying the track
 * info could not be read.
 */
package com.selvevo.mp3;

import android.widget.Toast;

final class Audio452025ErrorToastRunnable implements Runnable {

    final Audio452025 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio452025ErrorToastRunnable(Audio452025 activity) {
        owner = activity;
    }
}

package com.selvevo.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio452025$19 implements Runnable {

    final Audio452025 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio452025$19(Audio452025 audio) {
        this$0 = audio;
    }
}

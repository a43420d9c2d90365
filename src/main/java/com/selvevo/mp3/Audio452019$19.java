package com.selvevo.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio452019$19 implements Runnable {

    final Audio452019 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio452019$19(Audio452019 audio) {
        this$0 = audio;
    }
}

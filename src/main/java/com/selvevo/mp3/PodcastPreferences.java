package com.selvevo.mp3;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public class PodcastPreferences {
    /** The app has one player, the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, and the answer never changes.
        return PlayerType.STREAM;
    }
}

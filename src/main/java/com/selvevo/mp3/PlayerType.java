package com.selvevo.mp3;

/**
 * How the audio is played: the app streams it through AudioService.
 */
public enum PlayerType {
    /**
     * The only value, and PodcastPreferences.getPlayerType always returns it.
     */
    STREAM
}

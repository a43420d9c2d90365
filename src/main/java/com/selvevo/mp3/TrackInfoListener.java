package com.selvevo.mp3;

/**
 * Receives a track's tags, or null when they could not be read.
 */
public interface TrackInfoListener {
    /**
     * Callers must check info for null before reading tags.
     */
    void onLookupFinished(TrackInfo info);
}

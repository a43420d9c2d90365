package com.selvevo.mp3;

/**
 * A live stream's status as its server reports it. The shared instance from empty() means "no
 * metadata" and is compared by identity.
 */
public class TrackMetadata {
    /**
     * Every count is 0 and the title is empty, so test for it with == rather than by its fields.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private so only this package sets it; others read it through getSongTitle.
     */
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

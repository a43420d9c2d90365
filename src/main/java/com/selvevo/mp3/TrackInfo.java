package com.selvevo.mp3;

/**
 * A track's tags; a tag the file lacks is null.
 */
public class TrackInfo {
    /**
     * Tags are kept as text, the year too.
     */
    public String artist;
    public String album;
    public String year;
}

package com.selvevo.mp3;

/**
 * TEMP stand-in until the service branch lands: only the enum Playlist refers to.
 */
public class AudioService {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}

package com.selvevo.mp3;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem implements Serializable {
    /**
     * QUEUED to READY are set by the cache service; NONE and PLAYING to STOPPED by the screens.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() hands out this one shared instance, not a fresh item per call.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The file's name in the cache directory. */
    public String filename;
    /**
     * New items start as NONE, not cached, at progress 0.
     */
    public CacheState state = CacheState.NONE;
    /** True once the downloaded file is kept in the cache. */
    public boolean cached;
    /** The saved playback position. */
    public int progress;
    public String tempPath;

    CacheItem(String filename) {
        this.filename = filename;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}

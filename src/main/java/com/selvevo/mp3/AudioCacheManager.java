package com.selvevo.mp3;

/**
 * Contract of the audio cache: each change of an item's state is reported to a StatusListener.
 */
public interface AudioCacheManager {
    interface StatusListener {
        /**
         * Called after the new state is stored, on the thread that changed it.
         */
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}

package com.selvevo.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded and saved in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file. Broadcasts SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This names a cache file other than the current one, so the registered map may be absent.
        String filename = intent.getStringExtra("com.selvevo.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selvevo.mp3.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // The registered map is the newest; otherwise the file, if any
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A file that is neither registered nor on disk gets a fresh map of the default size,
            // so the mark is still written.
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Both marks are set before the single save, so they reach the file in one write.
            cacheMap.setSaved(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(file);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // AUTOPLAY and AUTOPLAY_INTENT travel on the broadcast, so the receiver can act on them.
        AudioCacheSaver.broadcast(this, "com.selvevo.mp3.AudioCacheUpdater.broadcast." + result, intent);
    }
}

package com.selvevo.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Reads a cache file from the app's files dir into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap before broadcasting LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's files dir and throws
        // IllegalArgumentException if it contains a path separator.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            // putCacheMap is reached only after a full load, so a failed read registers nothing.
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The request intent is passed on so receivers get its extras back.
        AudioCacheSaver.broadcast(this, "com.selvevo.mp3.AudioCacheLoader.broadcast." + result, intent);
    }
}

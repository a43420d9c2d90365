package com.selvevo.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files dir, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate, before any intent is handled, keeps within the
        // start-foreground deadline of startForegroundService.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
        // The result word is appended to the action, so receivers listen for the broadcast.SAVED
        // and broadcast.ERROR actions separately.
        String result = "SAVED";
        try {
            // Only an IOException turns the result into ERROR.
            AudioCacheService.getCacheMap(filename).save(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request is passed along, so FILENAME and its other extras reach the receivers.
        broadcast(this, "com.selvevo.mp3.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService on API 26
     * and later, so they must enter the foreground. They share the cache service's notification
     * id and channel.
     */
    static void startForeground(Service service) {
        // Before API 26 the services are not started as foreground services, so no notification is
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new Notification.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
    }

    /**
     * Sends a local broadcast carrying the request's extras.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // With a category on the intent, only receivers whose filters list CATEGORY_DEFAULT will
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/*
 * Runs as an Android service that owns one in-memory AudioCacheMap for the current cache file. It
 * starts FileDownloader to fetch audio into that map, and starts AudioCacheLoader and
 * AudioCacheSaver to read and write maps by filename. The results of those services arrive as
 * local broadcasts in four inner receivers, which update the map, rebroadcast AudioCache events to
 * the app and clear the loadingFilename and savingFilename guards. Maps pass between this service
 * and the loader and saver through the static cacheMaps registry, keyed by filename. Downloads
 * started here are tracked in pendingUrls and counted in activeDownloads: while the count is above
 * zero the service stays in the foreground, and when it drops to zero any unsaved changes are
 * saved.
 */
package com.selvevo.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager mostly by delegating to currentCache. After onDestroy sets
 * currentCache to null, the delegating methods return false, an empty string or CacheItem.empty()
 * instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Size passed as the first argument of every AudioCacheMap created in this class: at field
     * initialisation, in onCreate and in switchCache.
     */
    public static int getDefaultCacheSize() { return 1024; }

    /**
     * Name under which currentCache is saved and registered. An empty string means no file has
     * been chosen yet; setCurrentFile treats that as a special case, and startSaver treats it as
     * nothing to save.
     */
    private String currentFilename = "";
    /**
     * File whose normal load is running. startLoader skips a second request for the same name, and
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only when they match
     * it. It stays null until onCreate sets it to empty.
     */
    private String loadingFilename;
    /**
     * File whose save is running. startSaver will not start the same name twice, and saver results
     * for any other name are ignored.
     */
    private String savingFilename;
    /**
     * File to load once the running save ends. Each saver result starts its load if it is
     * non-empty, and both startLoader and a matching LOADED clear it.
     */
    private String queuedFilename = "";
    /**
     * Optional listener that cacheStatusListener calls after broadcasting each status change.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Time of the last item state change or merge; hasUnsavedChanges compares it with
     * lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Start time of the last save that reported SAVED, taken from the timestamp that startSaver
     * put on the save intent.
     */
    private long lastSaveMillis;
    /**
     * Null when no download is tracked. Every removal sets it back to null once it empties, and
     * isQueued treats null as empty.
     */
    private Set<String> pendingUrls; // files WE still need to download
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the text
     * and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads keeping the service in the foreground, clamped at zero.
     * showForegroundNotification and DOWNLOADING events for urls not yet pending raise it;
     * completion, cancel and error events lower it. Example: two startDownload calls give 2, and
     * the first DOWNLOADED gives 1, so the service stays in the foreground. The second gives 0,
     * which saves if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Static, so registered maps outlive a single service instance. putCacheMap creates it lazily
     * as a ConcurrentHashMap, and it is null until the first registration.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Counts one more active download and enters the foreground under the shared download
     * notification id. A second startForeground with the same id replaces the shown notification,
     * and PROGRESS events later update it through notify with that id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    // shared registry of cache maps by filename
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so nothing can be registered under the empty name that
        // stands for "no current file".
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return; // shouldn't happen??
        // A null map removes the entry, so putCacheMap(name, null) unregisters the name.
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name. switchCache and the LOADED handler treat null as "not loaded".
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Records in the private "AudioCacheService" preferences, under the key "notfound_" plus the
     * name, that the file should not be preloaded. apply writes to disk asynchronously. Nothing in
     * this class clears the flag, so preload keeps skipping the name while the preferences
     * persist.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound. A missing key, a null or empty name or missing
     * preferences all read as false, so preload goes ahead.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() == 0) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return false;
        return sharedPreferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Makes the given filename current. If the registry has no map for it, a new map is
     * installed immediately and the file is loaded in the background. A registered map gets this
     * service's listeners reattached. Either absorbs the previous map only when mergeFromCurrent
     * is true and the two maps are different objects.
     */
    private void switchCache(final String filename, boolean mergeFromCurrent) {
        // The registry is consulted first, so a map that the loader registered, or one left by an
        // earlier service instance, is reused instead of being replaced.
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            // Nothing registered for this file yet: start with a new map and load the file
            // in the background.
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The new map reports state changes through this service, which stamps
            // lastChangeMillis and broadcasts them.
            newCache.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(filename, newCache);
            // With mergeFromCurrent the new map takes over the current map's items. The LOADED
            // broadcast later calls switchCache again, and that call merges the map into the one
            // read from disk.
            if (mergeFromCurrent && currentCache != null) newCache.mergeFrom(currentCache);
            // startLoader does nothing if this file is already loading, so repeated switches to
            // the same unloaded name start only one load.
            startLoader(filename);
        }
        else {
            // A registered map may carry listeners from another service instance, or none at all.
            // Reattaching them makes its deletions and state changes report here.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // merge the current cache into the loaded cache (if enabled and not already the same map)
            if (mergeFromCurrent && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
        }
        // The outgoing map is left in the registry under whatever name it was registered, so a
        // later switch back can find it there.
        currentCache = newCache; // new map
        currentFilename = filename;
    }

    /**
     * Reports the outcome of a file deletion that the map performs. Success becomes a DELETED
     * broadcast with the uri and path; failure becomes an ERROR broadcast carrying the localized
     * unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String uri, final String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file,
                                path)
                );
            }
        }
    };

    /**
     * Field initialisers run in source order, so deleteListener above is already set when this map
     * is built. cacheStatusListener below is not set yet, which is why onCreate attaches the
     * status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * A change is unsaved while the last change time is later than the start of the last completed
     * save. Both times start at 0, so a fresh service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms after a save that started at 4000 ms gives true. A SAVED
        // result stamped 6000 ms then makes it false until the next change.
        if (lastChangeMillis > lastSaveMillis) return true;
        return false;
    }

    /**
     * Starts a save of currentCache under currentFilename only when there are unsaved changes.
     * With an empty currentFilename, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Writes the outgoing file before setCurrentFile switches away from it. Unlike saveIfChanged,
     * it saves whether or not anything changed.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Runs for each item state change in any map it is attached to. It stamps lastChangeMillis so
     * the next saveIfChanged writes the map, broadcasts STATUS_CHANGE with the item key and state
     * name, then forwards to statusListener if one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState newState) {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.selvevo.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selvevo.mp3.extra.STATUS", newState.name());
            intent.putExtra("com.selvevo.mp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Sets up the broadcast manager, the notification channel and the current map's status
     * listener, then registers the four receivers. Each receiver field is checked for null, so
     * registration happens once per instance, matching the unregistering in onDestroy.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, the "audio_cache" channel that getNotificationBuilder targets is
        // created here. It is low importance, with no lights, vibration or badge, and is hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or AudioCacheMap.EMPTY_MAP is replaced by a new map before the status
        // listener is attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here rather than at field initialisation because cacheStatusListener is
        // initialised after currentCache.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Receives FileDownloader progress and results for downloads of any cache file,
            // whether current or not.
            IntentFilter intentFilter = new IntentFilter("com.selvevo.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selvevo.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selvevo.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selvevo.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selvevo.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvevo.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Replaces the initial null with an empty name, so startSaver's comparison starts
                // from "nothing saving".
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Receives the results of both normal loads and preload merges; the MERGE_AND_DELETE
            // extra tells them apart.
            IntentFilter intentFilter = new IntentFilter("com.selvevo.mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for
            // downloads tagged with a cache file that is not current.
            IntentFilter intentFilter = new IntentFilter("com.selvevo.mp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selvevo.mp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles the saver's outcome for savingFilename only. SAVED, CANCELLED and ERROR all clear
     * the guard and then start loading queuedFilename if one is waiting, so a queued load always
     * follows the save it waited for.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvevo.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The TIMESTAMP extra is the start time set by startSaver, with now as the
                    // fallback if it is missing. Example: a save starts at 1000 ms, a change
                    // happens at 1500 ms and SAVED arrives at 2000 ms. lastSaveMillis becomes
                    // 1000, so the change at 1500 still counts as unsaved.
                    lastSaveMillis = intent.getLongExtra("com.selvevo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    broadcastSaved(filename);
                    savingFilename = "";
                    // then load the queued file if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.selvevo.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.selvevo.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // This error broadcast carries no filename, only an empty FILE extra.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, which preload sets, the loaded
     * file is merged into the current map and then deleted. Without it, as sent by startLoader,
     * the loaded map replaces the current one if the file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvevo.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selvevo.mp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Stays false unless a loaded map was found and merged, so an
                        // already-current or unregistered file produces no LOADED broadcast.
                        boolean doBroadcast = false;

                        // preload() was called previously if we get here. It did NOT switch the
                        // current cache. So now we have to merge the file into the cache. If the
                        // preloaded file was ALREADY the current cache, nothing is merged.
                        if (filename != null && filename.length() > 0
                            && !filename.equals(currentFilename)) {
                            // The loader's map is looked up in the registry under the loaded
                            // file's name. Null means nothing was registered for it, and the
                            // result is dropped.
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = cacheStatusListener;
                                    // auto merge existing cache into the one we've just loaded
                                    // if they're not the same object. If they ARE the same
                                    // object, merging is not needed.
                                    if (loadedCache != currentCache && currentCache != null) {
                                        loadedCache.mergeFrom(currentCache);
                                    }
                                    currentCache = loadedCache;
                                    // The merged map is registered under currentFilename, the name
                                    // it will be saved as, not under the preloaded name.
                                    AudioCacheService.putCacheMap(currentFilename, currentCache);
                                }
                                // delete the preloaded file now, so it is not later reloaded from
                                // disk over the merged map.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // result ignored
                                                }
                                            }
                                    );
                                    task.execute(filePath);
                                }
                                // Flagged so that preload will not load this name again now that
                                // its contents live in the current file.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Drops the preloaded name from the registry, so a later
                                        // switchCache to it does not pick up the merged map.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                doBroadcast = true;
                            }
                        }
                        if (doBroadcast) {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it out.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // A normal load result is applied only when its file is still current; a
                        // LOADED for another name is not applied. Example: setCurrentFile("a")
                        // with nothing registered creates map M1, registers it and starts a load.
                        // If the registry now holds the map read from disk, M2, this call merges
                        // M1's items into M2 and makes M2 current. If it still holds M1, both are
                        // the same object and nothing is merged.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Marks the merged result as unsaved so saveIfChanged will write it.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.selvevo.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                // Only the load in progress is reported as cancelled; a result for any other name
                // is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.selvevo.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file from preload is flagged so it is not retried. A missing file from
                // a normal load is reported as an error only when it is the load in progress.
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selvevo.mp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // mark as not found so it isn't preloaded again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.selvevo.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selvevo.mp3.extra.MERGE_AND_DELETE", false);
                // Errors during preload are not reported and leave no flag, so a later preload of
                // the same name is tried again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a non-current cache file.
     * They are rebroadcast as DOWNLOADED, and if this service counted the download it also lowers
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvevo.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.selvevo.mp3.extra.PATH");
                    // When AUTOPLAY is set, the pending intent carried as AUTOPLAY_INTENT is sent;
                    // a pending intent that was already cancelled is ignored.
                    boolean isDelayed = intent.getBooleanExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
                    if (isDelayed) { // Autoplay!
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing we can do about that
                            }
                        }
                    }
                    // isQueued means this service counted the download, so only then is the
                    // counter lowered; otherwise the event is just rebroadcast.
                    if (isQueued(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(uri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // not saved? save it now!
                            // stopForeground(true) leaves the foreground state and removes the
                            // download notification.
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, filePath);
                    }
                }
            }
            else if ("com.selvevo.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not rebroadcast. It only releases this service's count for
                // the url, if it held one.
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // not saved? save it now!
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.selvevo.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is likewise not rebroadcast and only releases the count.
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // not saved? save it now!
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles FileDownloader events. An event counts when it is tagged with currentFilename
     * (isActive) or its url is an item of the current map. DOWNLOADED events for other files are
     * also forwarded to AudioCacheUpdater so that those files' stored maps are updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.selvevo.mp3.extra.AUDIO_CACHE_FILENAME");
            // The tag is compared with currentFilename when the event arrives, so after a file
            // switch, downloads requested for the earlier file are no longer active.
            boolean isActive = (filename != null && filename.equals(currentFilename));
            if ("com.selvevo.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
                if (uri != null
                    && uri.length() > 0
                    && (isActive || currentCache.hasItem(uri))
                ) {
                    String filePath = intent.getStringExtra("com.selvevo.mp3.extra.TO_PATH");

                    currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The download is recorded as pending and counted here as well. Downloads
                    // started outside startDownload then also reach the decrement paths below.
                    if (!isQueued(uri)) activeDownloads++;
                    addPendingDownload(uri);
                    broadcastDownloading(uri, filePath);
                }
            }

            if ("com.selvevo.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isActive || currentCache.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.selvevo.mp3.extra.TO_PATH");
                        currentCache.setSaved(uri, true);
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // play what was just downloaded if autoplay was requested
                        boolean isDelayed = intent.getBooleanExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
                        if (isDelayed) { // Autoplay!
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing we can do about that
                                }
                            }
                        }
                        // fromElsewhere marks a download that is neither tagged with the current
                        // file nor pending here. It is still applied to the current map and
                        // rebroadcast, but the counter is not lowered. Example: a download tagged
                        // with an old file but still in pendingUrls gives false, so the counter
                        // does drop.
                        boolean fromElsewhere = false;
                        if (!isActive) {
                            if (!isQueued(uri)) { // not really from US
                                fromElsewhere = true;
                            }
                        }

                        // The url is removed from pendingUrls whatever its origin.
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(uri, filePath);

                        if (!fromElsewhere) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // not saved? save it now!
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater updates
                    // that file's stored map. This runs even when the current map also holds the
                    // url and was updated above.
                    if (!isActive) {
                        String filePath = intent.getStringExtra("com.selvevo.mp3.extra.TO_PATH");
                        if (filename != null && ! filename.isEmpty()
                            && uri != null && ! uri.isEmpty()
                            && filePath != null && ! filePath.isEmpty()
                        )
                        {
                            Intent updaterIntent = new Intent(
                                "com.selvevo.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, // uri
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // The updater receives every extra of the downloader's broadcast,
                                // including any AUTOPLAY and AUTOPLAY_INTENT, plus the file, key
                                // and path under its own extra names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.selvevo.mp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.selvevo.mp3.extra.KEY", uri);
                            updaterIntent.putExtra("com.selvevo.mp3.extra.PATH", filePath);
                            // From API 26, a service that must keep running in the background is
                            // started with startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(updaterIntent); else startService(updaterIntent);
                        }
                    }
                }
            }
            else if ("com.selvevo.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the foreground notification; the item's state is not
                // touched.
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActive || currentCache.hasItem(uri))) {
                    long progressBytes = intent.getLongExtra("com.selvevo.mp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selvevo.mp3.extra.TOTAL_BYTES", 0);
                    String contentText = "";
                    String filePath = intent.getStringExtra("com.selvevo.mp3.extra.TO_PATH");
                    if (filePath != null) {
                        // The shown text is the last path segment: "/dir/song.mp3" gives
                        // "song.mp3". A path with no forward slash is split on its last backslash,
                        // and a path with no separator at all is shown whole.
                        int slashPos = filePath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = filePath.lastIndexOf('\\');
                        if (slashPos >= 0) contentText = filePath.substring(slashPos + 1);
                        else contentText = filePath;
                    }

                    // Both byte counts are passed as int, with totalBytes as the maximum and
                    // progressBytes as the current value; missing extras read as 0.
                    Notification notification =
                            getNotificationBuilder() // Note this caches the builder
                                    // updating some properties
                                    .setContentText(contentText)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Posting under the foreground notification id replaces the notification shown
                    // by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.selvevo.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActive || currentCache.hasItem(uri))) {
                    // The item is marked cancelled even when this service did not count the
                    // download.
                    currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
                    // only decrement the counter if WE put it there
                    if (isActive || isQueued(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // not saved? save it now!
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.selvevo.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActive || currentCache.hasItem(uri))) {
                    currentCache.setState(uri, CacheItem.CacheState.ERROR);
                    // A non-empty ERROR_MESSAGE is rebroadcast as an ERROR whose FILE extra holds
                    // the message. Otherwise the generic ERROR with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.selvevo.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selvevo.mp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selvevo.mp3.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // only decrement the counter if WE put it there
                    if (isActive || isQueued(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // not saved? save it now!
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receivers first, then starts a final save if there are unsaved changes.
     * Because the saver receiver is already gone, this instance never sees that save's result.
     */
    @Override
    public void onDestroy(){
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached to stop it calling into this instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With currentCache null, the delegating methods fall back to their defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Dispatches on the start intent's action, which must be present. START, SET_ITEM and any
     * unknown action do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.selvevo.mp3.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.selvevo.mp3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // empty name reaches startSaver, which ignores it.
            String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
            // override if not passed or invalid
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges is true; without it,
            // the current map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selvevo.mp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // saveCache writes currentCache, so a FILENAME other than the current one stores
                // the current map under that name.
                saveCache(filename);
            }
        }
        else if (action.equals("com.selvevo.mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selvevo.mp3.extra.FILENAME");
            // override if not passed or invalid
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Loading does not change currentFilename, so the LOADED result is applied only if the
            // name is already current. startLoader ignores an empty name.
            startLoader(filename);
        }
        else if (action.equals("com.selvevo.mp3.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.selvevo.mp3.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selvevo.mp3.extra.OVERWRITE", false);
            boolean isDelayed = intent.getBooleanExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT");
            // A missing FROM_URI reaches startDownload as null, which then returns false without
            // starting anything.
            startDownload(uri, overwrite, isDelayed, pendingIntent);
        }
        else if (action.equals("com.selvevo.mp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.selvevo.mp3.extra.FROM_URI");
            // deleteCache ignores a null or empty uri.
            deleteCache(uri);
        }

        return Service.START_NOT_STICKY; // don't restart if the service is killed
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Starts a normal load unless the name is null, empty or already loading. loadingFilename is
     * set before the service starts, so a repeated call before the result arrives is a no-op. A
     * queued load of the same name is cleared because it is now running.
     */
    final void startLoader(final String filename) {
        if (filename != null
                && filename.length() > 0
                && !filename.equals(loadingFilename)
        ) { // not already loading this file
            // Load the newly requested cache in the background, while still using the old one.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selvevo.mp3.extra.FILENAME", filename);
            loadingFilename = filename; // now busy loading this file
            startService(intent);
            // if it was queued, no longer so
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The name must be non-null. preload is skipped for an empty name, a name flagged by
     * markNotFound, or the current file. It does not set loadingFilename, so it can run beside a
     * normal load, and the MERGE_AND_DELETE branch of the loader receiver handles its result.
     */
    public final void preload(final String filename) {
        if (filename.length() <= 0
                || isMarkedNotFound(AudioCacheService.this, filename) // don't keep retrying if non existent
                || filename.equals(currentFilename) // don't load something twice
        ) return;

        // Load the file and merge it into the current cache without switching to it.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.selvevo.mp3.extra.FILENAME", filename);
        intent.putExtra("com.selvevo.mp3.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * The name must be non-null, and an empty name does nothing. With a current map, the same name
     * returns early. With no previous name, the current items are merged into the new file's map;
     * otherwise the old file is saved first and the switch happens without merging. Example: with
     * currentFilename "", calling "a" carries the items into "a". Calling "b" next saves "a" and
     * starts "b" from its registered or loaded map.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // no current file yet: adopt the current map for the new file
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * The broadcast helpers below send local broadcasts with CATEGORY_DEFAULT, matching receivers
     * that filter on the AudioCache actions; only components in this process receive them.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvevo.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvevo.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by startDownload when the url's file already exists and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvevo.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a normal load is applied or a preload merge completes.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvevo.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra, used when no message or file is known.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error carrying a message and the uri under FILE; sent when a file deletion fails.
     */
    final void broadcastErrorMessage(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selvevo.mp3.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registered in onCreate and set back to null in onDestroy, like the other receiver fields
     * below.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // true if the url is being downloaded on behalf of this service
    final boolean isQueued(final String url) {
        // A null url or no pending set gives false.
        if (pendingUrls == null || url == null) return false;
        if (pendingUrls.contains(url)) return true;
        return false;
    }

    /**
     * ArraySet keeps one copy of each url, so when startDownload and the later DOWNLOADING event
     * both add the same url, one entry remains.
     */
    private void addPendingDownload(final String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    //---------------------------------------------------------------------------------------------

    private void saveCache(final String filename) {
        // Saves the current map under the given name whether or not it has changed.
        startSaver(filename, currentCache);
    }

    /**
     * Starts AudioCacheSaver for one map. The intent carries only the name and a timestamp, so the
     * map is first registered under that name for the saver side to look up.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null
                && fileName.length() > 0
                && cacheMap != null
                && !fileName.equals(savingFilename) // is this still possible?
        ) { // not busy saving this same file
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            intent.putExtra("com.selvevo.mp3.extra.FILENAME", fileName);
            // Starting a different name replaces savingFilename, so the saver receiver then
            // ignores a result for the earlier save.
            savingFilename = fileName;
            // The save counts from its start, so a change made while it runs is saved again.
            intent.putExtra("com.selvevo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
        }
    }

    /**
     * Returns one shared builder. Callers set the content text and progress on it before each
     * build, so those values carry over to later builds until changed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Support 25.3.1 cannot set a channel: on API 26 and later the built notification is
            // rebuilt by the platform builder with the "audio_cache" channel.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext()) {
                        @Override
                        public Notification build() {
                            Notification notification = super.build();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return notification;
                            return Notification.Builder.recoverBuilder(mContext, notification)
                                    .setChannelId("audio_cache").build();
                        }
                    }
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // prevent repeated 'ticker' text repeat on each update
                    .setOngoing(true) // prevent user cancellation
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Empty when no map is current.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) return currentCache.getDirectory();
        return "";
    }

    //---------------------------------------------------------------------------------------------
    // Delegates to the current cache map.
    public final boolean startDownload(
        final String url,
        final boolean overwrite,
        final boolean isDelayed,
        final PendingIntent pendingIntent
    ) {
        // Returns true when the url is already pending, when its cached file exists and overwrite
        // is false, or when a download was started. Returns false for a null or empty url, when no
        // map is current, or when NetworkState reports no network. The pending check comes first,
        // so a url already downloading returns true even without a network.
        if (isQueued(url)) return true; // already in the works

        if (currentCache != null && url != null && url.length() > 0) {
            if (!overwrite && currentCache.isCached(url)) {
                String filePath = currentCache.getFilePath(url);
                // A cached url whose file was removed outside the app falls through and is
                // downloaded again.
                if (new File(filePath).exists()) { // already exists, nothing to do
                    currentCache.setState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // The notification is shown only for a download that is really started, so each
                // increment has its completion, cancel or error decrement.
                Notification notification = getNotificationBuilder() // Note this caches the builder
                        // updating some properties
                        .setContentText("")
                        .build();
                // Counts the download and enters the foreground before the downloader starts.
                showForegroundNotification(notification);
                // DOWNLOADING replaces this state when the downloader reports back.
                currentCache.setState(url, CacheItem.CacheState.QUEUED);
                // The map's directory is created if missing, before the target paths are handed
                // out.
                new File(currentCache.getDirectory()).mkdirs();
                currentCache.setTempPath(url, currentCache.createTempPath(url));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selvevo.mp3.extra.FROM_URI", url);
                intent.putExtra("com.selvevo.mp3.extra.TO_PATH", currentCache.getFilePath(url));
                intent.putExtra("com.selvevo.mp3.extra.ACCEPT_HEADER", "audio/*");
                // delayed means autoplay when broadcast is received
                intent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", isDelayed);
                // Tags the download with the current file, so its later events count as active for
                // this file and go to AudioCacheUpdater if another file has become current by
                // then.
                intent.putExtra("com.selvevo.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // milliseconds since 1970
                intent.putExtra("com.selvevo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.selvevo.mp3.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.selvevo.mp3.extra.UNACCEPTABLE_MIME_TYPES",
                    mimeTypes
                );

                startService(intent);
                // From here isQueued(url) is true, so a repeated call returns early and the later
                // DOWNLOADING event does not count the download a second time.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    public final boolean downloadFile(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state is cancelled. The CANCEL request goes to
     * FileDownloader, whose CANCELLED broadcast later updates the item and the counter.
     */
    public final void cancelDownload(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cacheState = currentCache.getState(uri);
            if (cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.selvevo.mp3.FileDownloader.action.CANCEL",
                    null, // uri
                    getApplicationContext(),
                    FileDownloader.class
                );
                intent.putExtra("com.selvevo.mp3.extra.FROM_URI", uri);
                intent.putExtra("com.selvevo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(
                        "com.selvevo.mp3.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );
                startService(intent);// cancel just this one download
            }
        }
    }

    /**
     * Deletes the cached file for key and resets the item to READY and not saved. It requires a
     * network as reported by NetworkState. It returns true whenever the key is cached, even if the
     * path is empty or the delete later fails, and false otherwise.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache != null && key != null && key.length() > 0
                && NetworkState.isAvailable()) {
            if (currentCache.isCached(key)) {
                final String filePath = currentCache.getFilePath(key);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) { // make sure it exists anyway (user might have deleted it outside the app)
                        FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Runs when the background delete finishes. Success resets the
                                    // item and broadcasts DELETED; failure broadcasts the
                                    // localized error with the path.
                                    if (success) {
                                        currentCache.setSaved(key, false);
                                        currentCache.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file,
                                                filePath)
                                        );
                                    }
                                }
                            }
                        );
                        task.execute(filePath);
                    }
                    else {
                        // The file is already gone, so the item is reset at once, without a
                        // DELETED broadcast.
                        currentCache.setSaved(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Delegating accessors: each returns a neutral value when no map is current.
     */
    public final CacheItem getCacheItem(final String key) {
        if (currentCache != null) return currentCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (currentCache != null) return currentCache.hasItem(key);
        return false;
    }

    public final boolean isCached(final String key) {
        if (currentCache != null) return currentCache.isCached(key);
        return false;
    }

    public final String getFilePath(final String key) {
        if (currentCache != null) return currentCache.getFilePath(key);
        return "";
    }
    public final String getTempPath(final String key) {
        if (currentCache != null) return currentCache.getTempPath(key);
        return "";
    }

    /**
     * The setters below do nothing when no map is current.
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) currentCache.setState(key, state);
    }

    public final void setItemSaved(String key, boolean isSaved) {
        if (currentCache != null) currentCache.setSaved(key, isSaved);
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) currentCache.setProgress(key, progress);
    }

    public final void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) currentCache.setProgressState(key, progress, state);
    }
}

/*
 * Runs playlist load, expand and save requests that arrive as Intents, one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Each status
 * change is written to SharedPreferences, so other components can poll it through the static
 * readStatus helpers. The last loaded or expanded playlist is kept in a static field, which EXPAND
 * and SAVE read, so a LOAD is expected before either of them. CANCEL is handled in onStartCommand
 * on the main thread, where it sets a volatile flag and aborts the active loader or builder;
 * onHandleIntent checks these after its work returns.
 */
package com.selvevo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio452019_PlaylistManager class loads, expands and saves playlists
 * in the background as an IntentService.
 */
public class Audio452019_PlaylistManager extends IntentService {

    /**
     * Shared across instances and with callers through the static accessors; it is set after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; no
     * shown code resets it, so it affects the rest of this instance's queue.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, kept in step with the stored value by updateStatus and
     * reported in error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The active loader and builder are held in fields so that onStartCommand and onDestroy can
     * abort them from another thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;

    /**
     * Creates an Audio452019_PlaylistManager.  Invoked by the Android system.
     */
    public Audio452019_PlaylistManager() {
        super("Audio452019_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts a
     * file of any age; intents without the extra default to one day.
     */
    static Intent buildLoadIntent(final Context context,
                                  final String filename) {
        final Intent intent = new Intent("com.selvevo.mp3.Audio452019.PlaylistManager.action.LOAD",
                null, context, Audio452019_PlaylistManager.class);

        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was
     * cancelled; the cause is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        loader = new Playlist.Loader();

        Playlist playlist = null;

        if (null != loader) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(Audio452019_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time captured before opening, so the time spent
                    // reading the file does not count toward it.
                    final long age = now - loader.timestamp;

                    // A timestamp in the future (negative age) also counts as stale; example:
                    // maxAge 86400000 and a file saved two days ago give STALE and a null result.
                    if ((0 < maxAge) && ((0 > age) || (age > maxAge))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(Audio452019_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; it reads the same preferences file
     * that storeStatus writes, so any component with a ContextWrapper can see the service's
     * progress.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.selvevo.mp3.Audio452019.PlaylistManager", Context.MODE_PRIVATE);

        if ((null != sp) && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return (status);
    }

    public static String getActionPrefix() {return ("com.selvevo.mp3.Audio452019.PlaylistManager.");}

    static void setCurrentPlaylist(final Playlist playlist) {currentPlaylist = playlist;}

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast, and an IOException from save ends the same way; success returns early after
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Saving goes through a loader built from the playlist and stored in the shared field;
            // onDestroy does not abort it while the status is SAVING.
            loader = new Playlist.Loader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(Audio452019_PlaylistManager.this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is written through to preferences because the static query helpers read the
     * stored value, not this instance.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences("com.selvevo.mp3.Audio452019.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sp) {
            final SharedPreferences.Editor editor = sp.edit();
            // commit() writes synchronously; updateStatus, its only caller, runs on the worker
            // thread inside onHandleIntent.
            if (null != editor) {editor.putString(key, status.name()); editor.commit();}
        }
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the broadcast, so receivers can tell which step
        // failed.
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId) intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {return (currentPlaylist);}

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return ((readStatus(contextWrapper) == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, and every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, while a running or pending load is switched to
        // ABORT.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isRunning() || loader.isPending())) {
            loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
        }

        if ((null != expander) && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action;

        if (null != intent) {
            action = intent.getAction();

            if ("com.selvevo.mp3.Audio452019.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; buildLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((null != filename) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancellation, whether from the flag, the loader or the builder, wins
                    // over a loaded result; the playlist is then dropped and CANCELLED_LOADING is
                    // broadcast.
                    if ((!cancelled) && ((null == loader) || !loader.isCancelled())
                            && ((null == expander) || !expander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selvevo.mp3.Audio452019.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion rebuilds the current playlist with tracks from four parallel
                // string-array resources named by the intent; without an earlier load or expand
                // there is no base, and ERROR_EXPANDING is broadcast.
                final Playlist basePlaylist = currentPlaylist;
                if (null != basePlaylist) {
                    final String basePlaylistId = basePlaylist.id;
                    Playlist playlist = null;
                    final int filesResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so the save flag alone decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checked before any resource is read, so a cancel that has already arrived
                    // skips the work entirely.
                    if (cancelled) {
                        playlist = null;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (null != basePlaylist) {
                        final Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.Builder(basePlaylist.id,
                                    basePlaylist.name);

                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId),
                                               titles = res.getStringArray(titlesResId),
                                               descriptions = res.getStringArray(descriptionsResId),
                                               trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = basePlaylist.author;
                                expander.url = basePlaylist.url;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                // Id, name, author, url, description and artwork are copied from
                                // the base playlist, so only the tracks come from the resources.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the builder was cancelled from the main thread during the build, that
                    // takes precedence over any playlist it returned.
                    if ((null != expander) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (null != playlist) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is updated, the current playlist is replaced and
                        // PLAYLIST_EXPANDED is sent before any save, so a failed save leaves the
                        // expansion in place.
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving last overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else { // No base playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selvevo.mp3.Audio452019.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.selvevo.mp3.Audio452019.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread as soon as CANCEL is sent, not after the queued work, which is
        // why cancellation is handled here; the intent is still handed to super.onStartCommand.
        if ((null != intent) && "com.selvevo.mp3.Audio452019.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
            if (null != expander) expander.cancel();
            // stopSelf leads to onDestroy, which again aborts the loader or cancels the builder if
            // either is still active.
            stopSelf();
        }
        
        return (super.onStartCommand(intent, flags, startId));
    }
}

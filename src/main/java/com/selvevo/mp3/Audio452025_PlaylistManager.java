/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist file, expanding the shared playlist with tracks from string-array resources, and saving
 * the shared playlist to a file. Each job records its progress through setStatus, which keeps the
 * status in a volatile field and in private SharedPreferences, so the static readStatus helpers
 * can read it from any ContextWrapper. Results reach listeners as local broadcasts, and a loaded
 * or expanded playlist replaces the static sharedPlaylist before its broadcast goes out. Cancel
 * intents are intercepted in onStartCommand on the main thread so they can interrupt a job already
 * running.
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

/*
 * Background service that loads, expands and saves the shared playlist
 * and reports progress through local broadcasts.
 */
public class Audio452025_PlaylistManager extends IntentService {
    private final static String TAG = "Audio452025_PlaylistManager";

    /**
     * Preferences file that holds the status; readStatus and writeStatus both open it by this
     * exact name.
     */
    private final static String PREFS_NAME =
            "com.selvevo.mp3.Audio452025.PlaylistManager";

    /**
     * Key under which setStatus stores the PlaylistStatus enum name.
     */
    private final static String PREF_STATUS = "STATUS";

    /** Default maximum age of a loaded playlist: one day. */
    private final static long ALLOWABLE_PLAYLIST_AGE = 86400000L;

    /** Load a playlist file in the background.
     * <ul><li>extra: {@code EXTRA_FILENAME}</li>
     * <li>extra: {@code EXTRA_MAX_AGE_MILLISECS}</li></ul> */
    public static final String ACTION_LOAD =
            "com.selvevo.mp3.Audio452025.PlaylistManager.action.LOAD";

    /** Expand the shared playlist in the background from string-array resources.
     * The playlist can be saved to a file if successfully expanded.
     * <ul><li>extra: {@code EXTRA_FILES_RES_ID}</li>
     * <li>extra: {@code EXTRA_TITLES_RES_ID}</li>
     * <li>extra: {@code EXTRA_DESCRIPTIONS_RES_ID}</li>
     * <li>extra: {@code EXTRA_TRACK_TYPES_RES_ID}</li>
     * <li>optional extra: {@code EXTRA_FILENAME}</li>
     * <li>optional extra: {@code EXTRA_SAVE_AFTER_EXPANDING}</li></ul> */
    public static final String ACTION_EXPAND =
            "com.selvevo.mp3.Audio452025.PlaylistManager.action.EXPAND";

    /** Save the currently shared playlist to a file in the background.
     * <ul><li>extra: {@code EXTRA_FILENAME}</li></ul> */
    public static final String ACTION_SAVE =
            "com.selvevo.mp3.Audio452025.PlaylistManager.action.SAVE";

    /* Cancel the load or expansion in progress. */
    public static final String ACTION_CANCEL =
            "com.selvevo.mp3.Audio452025.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED =
            "com.selvevo.mp3.Audio452025.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.selvevo.mp3.Audio452025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.selvevo.mp3.Audio452025.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
            "com.selvevo.mp3.Audio452025.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR =
            "com.selvevo.mp3.Audio452025.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.selvevo.mp3.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * ID of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.selvevo.mp3.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID =
            "com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Loader of the current load or save job; volatile because onStartCommand and onDestroy set
     * its abortMode from the main thread while the worker thread uses it.
     */
    private volatile Playlist.Loader playlistIo;

    /**
     * Builder of the current expansion, cancelled from the main thread in the same way.
     */
    private volatile Playlist.Builder expander;

    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; onDestroy reads it to leave a running
     * save alone, and error broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist last loaded or expanded; static so that the package-level getter and setter and
     * later intents share it across service instances.
     */
    private static Playlist sharedPlaylist;

    /**
     * Returns PREFS_NAME followed by a period, not the exact file name that readStatus opens.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    public Audio452025_PlaylistManager() {
        super(TAG);
    }

    /**
     * Reads the status written by writeStatus; when the file has no STATUS key yet it returns
     * UNKNOWN. The stored value is an enum name, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name =
                    prefs.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Builds a load intent whose max age is 0, which makes loadPlaylist skip its staleness check,
     * so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio452025_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These status checks read the persisted value, so they reflect the last setStatus call even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is aborted when the service is destroyed, but not while the
        // status is SAVING, so a save in progress can go on writing its file.
        if (status != PlaylistStatus.SAVING &&
                playlistIo != null &&
                (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
        }
        // A pending or running expansion is cancelled whatever the status is.
        if (expander != null &&
                (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens the file through a new Playlist.Loader and returns the playlist only when it opened
     * without being cancelled or failing and its timestamp passes the age check; otherwise it
     * returns null and leaves the reason in the status (STALE, ERROR_LOADING or NOT_FOUND).
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;
        long now;
        long loadTimestamp;
        long age;
        playlistIo = new Playlist.Loader();
        if (playlistIo != null) {
            try {
                // The time is taken before opening, so the age measures how old the file's
                // timestamp was when loading began.
                now = System.currentTimeMillis();
                playlistIo.open(this,
                        filename);
                if (!playlistIo.isCancelled() &&
                        !playlistIo.hasFailed()) {
                    loadTimestamp = playlistIo.timestamp;
                    age = now - loadTimestamp;
                    // A maxAgeMillis of 0 or less disables the check. Otherwise a timestamp in the
                    // future (negative age) or older than the limit is stale: with the default
                    // 86400000 and a timestamp 90000000 ms old, age 90000000 > 86400000 gives
                    // STALE and a null result.
                    if (maxAgeMillis > 0 &&
                            (age < 0 ||
                                    age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it in sharedPlaylist and broadcasts it.
                        playlist = playlistIo.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other I/O errors, as NOT_FOUND.
                setStatus(
                        PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(
                        PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a Loader built from it. A null playlist or a null or empty
     * filename skips the write. Either that or an IOException ends with ERROR_SAVING and an
     * ACTION_ERROR broadcast carrying the filename. Only a completed save gives SAVED and
     * ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        boolean saved = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy will not abort this loader.
            setStatus(PlaylistStatus.SAVING);
            playlistIo =
                    new Playlist.Loader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this,
                        filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies must be updated together: the field serves this instance and its broadcasts,
     * while the preference serves readStatus callers elsewhere in the package.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String prefName,
                             PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prefName, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                edit.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which job failed and
     * how; filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
     * Load, expand and save each set a working status first and end with one result broadcast,
     * except that an expansion may also be followed by a save with its own broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Intent localIntent = null;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day; createLoadIntent passes 0 to turn
                // the check off.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                ALLOWABLE_PLAYLIST_AGE);
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(
                            PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist =
                            loadPlaylist(filename,
                                    maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // loading wins even if loadPlaylist returned a playlist. The expander's flag
                    // counts too, because the same cancel intent sets it.
                    if (cancelled ||
                            (playlistIo != null &&
                                    playlistIo.isCancelled()) ||
                            (expander != null &&
                                    expander.isCancelled())) {
                        setStatus(
                                PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(
                                    ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // calling getSharedPlaylist see the new one.
                            sharedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // No playlist came back: the status left by loadPlaylist, for example
                        // STALE or NOT_FOUND, tells receivers why.
                        localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist currently shared, so a load or expand must have
                // stored one first; with none it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Intent localIntent = null;
                final Playlist playlist =
                        sharedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is true and the filename is not empty; a
                    // missing filename still passes this test and is then turned down by
                    // savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filenameToSave) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new builder starts from the shared playlist's ID and name and
                            // copies its description, author, genre and version, so the expanded
                            // playlist keeps that metadata while addTracks takes its tracks from
                            // the four parallel resource arrays.
                            expander = new Playlist.Builder(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after building because onStartCommand can cancel the builder while
                    // addTracks runs.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with expandedPlaylist, as the broadcast and
                        // sharedPlaylist use it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers hear of the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds when this intent is handled, so earlier
                // queued load or expand intents decide what is written.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist =
                        sharedPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can abort a job that
     * onHandleIntent is still running: it sets the cancelled flag, aborts the loader, cancels the
     * builder and asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

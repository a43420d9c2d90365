/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it, and reports each result
 * to local broadcast receivers. onHandleIntent picks the work by intent action. Each step records
 * its progress through setStatus, which sets a volatile field and also writes the status name to
 * private SharedPreferences, so the static getStatus helpers can read it from any ContextWrapper.
 * The loaded or expanded playlist lives in a static field that expansion and saving both read, so
 * one of them must have produced it first; otherwise they end in ERROR_EXPANDING or ERROR_SAVING.
 * Cancel requests arrive through onStartCommand on the main thread and set flags that the worker
 * checks between steps.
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
 * IntentService queues intents and handles them one at a time on one worker thread, so load,
 * expand and save never overlap inside one instance.
 */
public class Audio452033_PlaylistManager extends IntentService {
    /**
     * With its trailing dot removed, this prefix also names the SharedPreferences file that holds
     * the persisted status.
     */
    private static final String ACTION_PREFIX = "com.selvevo.mp3.Audio452033.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.selvevo.mp3.PlaylistManager.";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a load intent lacks the
     * max-age extra; createLoadIntent stores 0, so its intents accept a file of any age.
     */
    static private final long DEFAULT_FILE_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    static private final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    static private final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    static private final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    static private final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";

    static private final String PLAYLIST_LOADED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String PLAYLIST_EXPANDED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static private final String PLAYLIST_SAVED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String ERROR_BROADCAST =  ACTION_PREFIX + "broadcast.ERROR";

    static private final String FILE_MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static private final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    static private final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static private final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    static private final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static private final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;
    /**
     * Static so it outlives the service instance between intents; every broadcast's receivers and
     * the save and expand steps read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent in onStartCommand; once true, later load and expand intents in
     * the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper relies on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio452033_PlaylistManager() {
        super(Audio452033_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent aimed at this service. The max age of 0 makes loadPlaylist skip
     * its age check.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {

        final Intent result = new Intent(LOAD_ACTION, null, context, Audio452033_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(FILE_MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the file
     * is young enough; each outcome sets its own status. Example: with a max age of 86,400,000 and
     * a timestamp 90,000,000 ms before the start, age exceeds the max and the result is STALE with
     * null. A timestamp in the future gives a negative age and is also STALE. A cancelled but not
     * failed loader leaves the status at LOADING and returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist result = null;

        loader = new Playlist.Loader();

        if (loader != null) {

            try {
                // Taken before open, so the age is measured from when the load began rather than
                // after reading.
                final long startTimeMillisecs = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillisecs = startTimeMillisecs - loader.timestamp;

                    // A non-positive maximum age accepts a file of any age.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        result = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException x) {

                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the last persisted status, or UNKNOWN when nothing has been stored yet. Only setStatus
     * writes this key, so the stored string is always an enum name that valueOf accepts.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences name must match the one built in persistStatus, or reads and writes
        // would use different files.
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * These checks read persisted state, so they report the last status written even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename, and also turns an IOException into
     * ERROR_SAVING with an error broadcast. The return after success keeps control from falling
     * through to that error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so cancel handling can reach it, though onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.Loader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so callers must call setStatus before this, as each one here
     * does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {

            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {

            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is on disk before the broadcast that usually
     * follows, and receivers calling getStatus see it.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        persistStatus(STATUS_KEY, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not aborted, so teardown does not cut off a write; a running
        // or pending load gets the abort mode.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {

                loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {

            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                // Set before the filename check, so an empty filename briefly shows LOADING before
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(FILE_MAX_AGE_MILLISECS_EXTRA, DEFAULT_FILE_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The load counts as cancelled if the service flag, the loader or an expander
                    // from an earlier expand in this instance reports cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {

                            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {

                    final String playlistId = playlist.id;
                    // Each id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables saving here; a null filename passes this test and
                    // then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Checked before any resources are read, so an expand cancelled earlier does
                    // no building.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {

                            // The builder gets only the id and name; the title, subtitle,
                            // description and artwork are copied below so the expanded playlist
                            // keeps them.
                            this.expander = new Playlist.Builder(playlist.id, playlist.name);

                            if (this.expander != null) {
                                // The four arrays go to addTracks side by side, as one array per
                                // track field.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Checked after build because a cancel on the main thread can call
                    // expander.cancel while addTracks is running.
                    if (this.expander != null && this.expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, as the broadcast and the
                        // current playlist use it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers read the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so receivers see EXPANDED before
                        // SAVED or ERROR, and the status moves EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    // No current playlist exists, so neither an id nor a filename can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME_EXTRA);

                // With no current playlist, savePlaylist sets ERROR_SAVING and sends the error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
            }
        }
    }
}

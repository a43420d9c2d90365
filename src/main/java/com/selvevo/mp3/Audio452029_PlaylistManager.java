/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. The static lastPlaylist carries
 * data between intents: load and expand broadcasts store it, and expand and save read it back. A
 * cancel intent is handled in onStartCommand on the main thread, where it flags cancellation and
 * stops whatever loader or expander the worker is running.
 */
package com.selvevo.mp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452029_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for every action and broadcast name below; extra keys use their own fixed
	 * prefix instead.
	 */
	public static String getActionPrefix() { return ("com.selvevo.mp3.Audio452029.PlaylistManager."); }
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String INTENT_ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String INTENT_ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String INTENT_ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_NAME_MAX_AGE_MILLISECS = "com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_NAME_FILENAME = "com.selvevo.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_NAME_PLAYLIST_ID = "com.selvevo.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_NAME_STATUS = "com.selvevo.mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_NAME_SAVE_AFTER_EXPANDING = "com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_NAME_FILES_RES_ID = "com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_NAME_TITLES_RES_ID = "com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_NAME_DESCRIPTIONS_RES_ID = "com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_NAME_TRACK_TYPES_RES_ID = "com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SHARED_PREFS_NAME = "com.selvevo.mp3.Audio452029.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = AlarmManager.INTERVAL_DAY;
	/**
	 * Static so it outlives each service instance and links one intent to the next.
	 */
	private static Playlist lastPlaylist;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// Returns null if the playlist is missing, unreadable, too old, or if the loader stopped early.
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can abort it mid-read.
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// Taken before open, so time spent reading the file does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled without failing, no status is set here and the
				// result stays null; onHandleIntent then reports the cancel.
				if (!loader.isCancelled() && !(loader.hasFailed())) {
					// Age is measured from the playlist's saved time; a negative age, meaning a
					// saved time in the future, is treated as stale too.
					long playlistAge = (now - loader.timestamp); 
					// Example: with a one-day limit of 86,400,000 ms and a playlist saved 25 hours
					// ago, the age is 90,000,000 ms, so the status becomes STALE and null is
					// returned; a limit of zero or less skips the check.
					if (maxAgeMilliseconds > 0) {
						if ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds)) {
							setStatus(PlaylistStatus.STALE);
							return (playlist);
						}
					}
					// FRESH is set and AudioService is told only after toPlaylist returns, so an
					// IOException here leaves the status at ERROR_LOADING.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is sent on with the error broadcast, which then simply has no filename
		// extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader here wraps an in-memory playlist for writing; because status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only loads are aborted on destroy; a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING ) {
			// setting the abort mode tells the loader to stop
			if (loader != null)
				if ((loader.isRunning() || loader.isPending()))
					loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
		}
		// the expander has to be cancelled through its own cancel() method
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	public Audio452029_PlaylistManager() {
		super("Audio452029_PlaylistManager");
	}

	/**
	 * A max age of 0 makes the load accept the playlist however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, ctx, Audio452029_PlaylistManager.class);
		intent.putExtra(EXTRA_NAME_FILENAME, filename);
		intent.putExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_NAME_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is reported as CANCELLED_LOADING rather than loaded.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra lets
						// receivers tell these apart.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on lastPlaylist, so a load or expand must have succeeded
				// earlier, or setLastPlaylist must have been called.
				Playlist playlist = lastPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					String[] paths, titles, descriptions, trackTypeKeys;
					// Callers must supply all four resource ids; getStringArray on the default 0
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
					// An empty filename disables the save, but a null one does not:
					// "".equals(null) is false, so savePlaylist later gets null and reports
					// ERROR_SAVING.
					boolean saveAfter = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false)); 
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before building so onStartCommand can cancel
								// a build in progress.
								expander = new Playlist.Builder(playlist.id, playlist.name);
								if (expander != null) {
									paths = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypeKeys = res.getStringArray(trackTypesResId);
									// Metadata is copied from the source playlist; only the tracks
									// come from the resource arrays.
									expander.description = playlist.description;
									expander.url = playlist.url;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expanded = expander
											.addTracks(paths, titles, descriptions, trackTypeKeys)
											.build();
								}
							}
						}
					// A cancel during build wins over any result the builder returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as listeners and
						// lastPlaylist do.
						AudioService.onPlaylistExpanded(expanded);
						// This broadcast also replaces lastPlaylist, so a save after expanding
						// writes the expanded playlist.
						broadcastPlaylistExpanded(expanded);
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever lastPlaylist holds; if that is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
				savePlaylist(playlist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// do nothing here. for readability only. we handle the cancel logic (i.e. telling the other threads to stop) in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while the worker is still busy with an earlier intent; the cancel
		// intent itself is then queued by super and ignored in onHandleIntent.
		if ((intent != null) && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.abortMode = Playlist.Loader.LoaderAbortMode.ABORT;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_NAME_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sp.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (status);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
		// save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_NAME_STATUS, status);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, on the worker thread, before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(INTENT_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the current status so receivers can tell which step failed and why.
	    intent.putExtra(EXTRA_NAME_STATUS, status.name());
	    if (filename != null)
		    intent.putExtra(EXTRA_NAME_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
		    Intent intent = new Intent();
		    intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // lastPlaylist is set before sending, so receivers can fetch it with getLastPlaylist.
		    lastPlaylist = playlist;
		    intent.putExtra(EXTRA_NAME_FILENAME, filename);
		    intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
		    broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NAME_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		lastPlaylist = playlist;
		intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NAME_STATUS, status.name());
		intent.putExtra(EXTRA_NAME_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return (lastPlaylist);
	}

	/**
	 * Lets callers seed the playlist that later expand and save intents work on.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
}

/*
 * Drives an audio player screen that lists tracks, shows a control bar with play, pause, previous,
 * next, shuffle, repeat, a seek bar and time labels, and offers per-track actions for ringtones,
 * sharing, downloads and track details. onStart binds AudioService and AudioCacheService and
 * registers local receivers for player, ringtone and playlist-manager broadcasts; onStop saves an
 * expandable playlist, cancels the cache sync, unbinds and unregisters them. The playlist field is
 * what the RecyclerView shows, and service broadcasts only update the controls while it isSameAs
 * the service's playlist. Lists are built from resource arrays directly or loaded, expanded and
 * saved through Audio452033_PlaylistManager, whose results come back as broadcasts. Shuffle and
 * repeat choices are stored in shared preferences and applied to both the local and the service
 * playlist.
 */
package com.selvevo.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and is passed to PlaylistAdapter as its
 * item-click and context-menu listener, so row taps reach playTrack and long presses reach
 * onCreateContextMenu.
 */
public class Audio452033
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set in onToolbarSwatchReady from a swatch color and used as the music-controls background.
	 */
	private int toolbarColor;
	
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; comparisons
	 * with the no_track string decide whether a new title may replace it, and it is saved as
	 * "StatusText".
	 */
	private String statusText;
	
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
	 * path checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	@SuppressWarnings("unused")
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; while it is null, download and delete actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * it when null, onStop unregisters it and sets it back to null.
	 */
	private com.selvevo.mp3.Audio452033.SetRingtoneReceiver ringtoneReceiver;
	private com.selvevo.mp3.Audio452033.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created when the cache service connects and cancelled in onStop, so it never runs past the
     * activity's visible lifetime.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; updateTrackInfoBox fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    
	/**
	 * Vertical scroll offset of the track-info ScrollView; captured in onSaveInstanceState and
	 * restored in onCreate so a recreated dialog opens where it was.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts of the track-info dialog sections; each is saved and
	 * restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being looked up; non-null while a lookup is pending, saved as
	 * "GettingTrackInfo", and read by onPrepareDialog for dialog 3 to choose which lookup task to
	 * start.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	LoadTask currentTask;
	/**
	 * isNewHtml compares a stream's uri with this value and a match skips fetching that stream's
	 * metadata; it is volatile so a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources must be expanded through the playlist manager; it keeps the
	 * refresh action, makes onRestart reload and makes onStop save.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the list and the service are ready, and the
	 * flag is then cleared.
	 */
	private boolean playFirstOnLoad;
	private boolean configChangePending;
	
	/**
	 * Both views are assigned in onCreate; the many calls to recyclerView.getAdapter() elsewhere
	 * rely on that having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null before the options menu exists or when the refresh action was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can expand the action later; saved with the instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh entry stays in the options menu; saved with the instance state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the track-info dialog is open; its OK button and cancel listener clear it, and
	 * onPrepareDialog refills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The list shown in the RecyclerView; it may be the very same object the service holds after
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;
	
	/**
	 * -1 means no station chosen yet, and onCreate replaces it with the default; the share actions
	 * use its display name when a track gives no text.
	 */
	int stationId = -1;
	
	/**
	 * Remember a ringtone request across the permission prompts and the write-settings screen; -1
	 * means nothing is pending, and every end of the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	@SuppressWarnings("unused")
    private AudioCacheManager pendingCacheItem;
	
	/**
	 * Views looked up lazily through findViewById; onStop clears seekBar so it is found again
	 * after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cleared by playTrack and onStop so the next setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;	
	
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Replaced by applyToolbarTheme: primaryColor tints the main controls and the active shuffle
	 * and repeat states, secondaryColor the inactive ones.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is true once playerConnection has connected; bindRequested is true from the
	 * bind call until onStop unbinds; only with both false does onStart bind again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Flags that decide which context-menu entries and handlers are active.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
    
    private static boolean defaultEnabled = true;
    
    /**
     * One helper shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
    /**
     * The visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * The display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by updateTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Builds the share text for a track: the title followed by whichever of artist, album and year
     * are present in parentheses, then the uri for remote items. For title "Song", artist "A", no
     * album and year "2001" the text is "Song (A, 2001)"; a track with no title uses its uri
     * alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	String text = "";
    	
    	if (item != null)
    	{
        	String title = item.title;
        	if (title != null && title.length() > 0)
        	{
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;

            	boolean hasArtist = artist != null && artist.length() > 0;
            	boolean hasAlbum = album != null && album.length() > 0;
            	boolean hasYear = year != null && year.length() > 0;

            	// The parenthesis is added only when at least one of the three parts is non-empty,
            	// and parts are separated by ", " in the order artist, album, year.
            	if (hasArtist || hasAlbum || hasYear)
            	{
            		title += " (";
            		if (hasArtist)
            		{
            			title += artist;
            			
            			if (hasAlbum)
            				title += ", " + album;
            			
            			if (hasYear)
            				title += ", " + year;
            		}
            		else if (hasAlbum)
            		{
            			title += album;
            			
            			if (hasYear)
            				title += ", " + year;
            		}
            		else if (hasYear)
            		{
            			title += year;
            		}
            		
            		title += ")";
            	}

            	text = title;
            	
            	// For remote tracks the uri follows the title after one space, so the shared text
            	// carries a link to the source.
            	if (item.isRemote())
            	{
            		if (text.length() > 0)
            			text += " ";
            		
            		text += item.uri;
            	}
        	}
        	else
        	{
            	// With no title, a null or empty uri leaves the text empty.
            	String uri = item.uri;
            	if (uri != null && uri.length() > 0)
            	{
            		text = item.uri;
            	}
        	}
    	}
    	
    	// Only non-empty text is wrapped in the listening_to string; an empty result is returned
    	// as is so callers can substitute the station name.
    	return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

	/**
	 * Reconciles the cache service's records for every playlist item with the files on storage and
	 * with the service's playback state, on a background thread; it returns a Boolean that tells
	 * onPostExecute whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; cacheConnection sets it right after constructing the
		 * task.
		 */
		Audio452033 activity;
		
		@Override 
		protected final Object doInBackground(Object[] params)
		{
			// The activity's fields are read from the background thread; the loop below still uses
			// activity.playlist directly.
			Playlist playlist = activity.playlist;
			boolean needsRefresh = false;
			
			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// result is false.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cacheAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isNetworkAvailable();
				
				if (activity.audioService != null)
				{
					// The service's current item only matters when the shown list is the service's
					// list; otherwise each item is compared with AudioItem.empty().
					boolean updatingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = updatingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();				
					
					// isCancelled is checked on every item so onStop's cancel ends the scan early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							
							// Items the cache service has no record for are skipped here but can
							// still get a playback state below.
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A saved entry whose storage is unavailable, whose filename is
								// null or empty, or whose file no longer exists is marked as not
								// saved.
								if (cacheItem.cached)
								{
									if (!cacheAvailable ||
										(activity.audioCacheService == null ||
										cacheItem.filename == null ||
										cacheItem.filename.length() == 0 ||
										!(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!cacheAvailable ||
										(activity.audioCacheService == null ||
										cacheItem.filename == null ||
										cacheItem.filename.length() == 0 ||
										!(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())))
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									
									needsRefresh = true;
								}
								
								// The state is read from the CacheItem fetched above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries resume downloading only while the network is
								// available and only for downloadable items that are not live
								// streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!updatingCurrentPlaylist || !current)
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							
							// The service's current track gets its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service leaves it untouched.
							if (updatingCurrentPlaylist && current)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									
									needsRefresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player service only the file checks run, since no item can
					// be known as current.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!cacheAvailable ||
										(activity.audioCacheService == null ||
										 cacheItem.filename == null ||
										 cacheItem.filename.length() == 0 ||
										 !(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!cacheAvailable ||
										(activity.audioCacheService == null ||
										cacheItem.filename == null ||
										cacheItem.filename.length() == 0 ||
										!(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())))
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			
			// Autoboxed to Boolean; onPostExecute unboxes it.
			return needsRefresh;
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the UI thread; the list is redrawn only when the task was not cancelled and at
		 * least one record changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean needsRefresh = (Boolean)result;
			if (!isCancelled())
			{
				if (needsRefresh && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Updates the control bar from AudioService broadcasts, but ignores all of them unless the
	 * shown playlist isSameAs the service's playlist, so another screen's playback leaves this
	 * screen's controls alone.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.selvevo.mp3.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.selvevo.mp3.extra.STATE");
					intent.getIntExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the state extra is missing or names no PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					
					switch (state)
					{
						// Preparing shows the now-playing text and resets the progress to zero
						// before the track's position is known.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
							
						case Playing:
							updatePlaybackUi();
							
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// A paused track blinks its current time until stopBlinking runs.
						case Paused:
							updatePlayPauseButtons(false);
							
							if (progressBlinker != null)
								progressBlinker.start();
							break;
						
						// The seek bar is looked up again here because onStop clears the cached
						// field.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							
							if (seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							
							// The title is blanked unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							
							break;
						default:
							break;
					}
					
					// Each state change redraws every row so per-row playback marks follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	            }
				else if ("com.selvevo.mp3.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek position extra defaults to 0 when missing.
					if (seekBar != null)
					{
						int time = intent.getIntExtra("com.selvevo.mp3.extra.SEEK_POSITION", 0);
							
				        seekBar.setProgress(time);
				        setCurrentTime(TimeFormat.format(time));
					}
				}
				else if ("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text shows no_track; a non-empty one is blanked when the service is
					// stopped and the title shows something other than no_track.
					String text = intent.getStringExtra("com.selvevo.mp3.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
									text = "";
						}
					}
					
					setTrackTitle(text);
				}
				else if ("com.selvevo.mp3.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.selvevo.mp3.broadcast.ERROR".equals(action))
				{
					// The error message replaces the track title; a missing message leaves the
					// title unchanged.
					String errorText = intent.getStringExtra("com.selvevo.mp3.extra.ERROR_MESSAGE");
					if (errorText != null)
						setTrackTitle(errorText);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selvevo.mp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Applies results from Audio452033_PlaylistManager: loaded or expanded playlists replace the
	 * shown list, a missing saved list triggers an expansion, and expansion errors end the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: true when the service has no
				// playlist or holds one that isSameAs the list being replaced.
				boolean needsReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// The modes are read before the field changes so the new list keeps the current
				// shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands over its result through this static holder rather than the
				// broadcast.
				Playlist newPlaylist = com.selvevo.mp3.Audio452033_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Carries the service's current index and state into the new list before the
					// adapter shows it.
					syncServicePlaylist(playlist);
					
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();

					// In that case the service is given the new list with startIndex reset to 0.
					if (needsReset)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
    				updatePlaybackUi();
			    	
			    	if (audioService != null)
			    	{
			    		if (isCurrentPlaylistPlaying())
			    		{
			    			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			    			{
				    			if (progressBlinker != null)
				    				progressBlinker.start();
			    			}
			    		}
			    	}
				}
			}
			else if ("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list was found, so the tracks are expanded from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load except that nothing is saved here, since expandPlaylist
				// asked the manager to save after expanding.
				boolean needsReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = com.selvevo.mp3.Audio452033_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (needsReset)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
	    		
	    		// The refresh progress ends whether or not a playlist arrived.
	    		collapseRefreshAction();
			}
			else if ("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status names a PlaylistStatus; valueOf throws on an unknown name, and only
				// ERROR_EXPANDING needs handling.
				String statusStr = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
				    		collapseRefreshAction();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Carries the service's current track and playback state into newPlaylist, then installs
	 * newPlaylist in the service with startIndex 0. Callers pass the playlist field itself, so
	 * playlist and newPlaylist are the same object here.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// When the service has no playlist, the new list is installed without any index or
			// state to carry over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)							
			{
				Playlist.refreshCache();
				
				if (!servicePlaylist.matches(playlist))
				{
					// A service playlist that neither matches nor isSameAs the new list belongs to
					// other content, so the method returns and leaves the service alone.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					// Keep the service's current track selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise that item is searched in the new list by identity and then
					// by uri. Example: the service plays uri X recorded at index 4, the new order
					// has X at 2, so index becomes 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				else
				{
					// The same tracks in the same order: the service's track keeps its index.
					newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
				}
				
				// The shown list reports the service's playback state so rows can mark the playing
				// track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Each tick flips the current-time label between visible and invisible; paused playback starts
	 * it and stopBlinking stops it and leaves the label visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable()
	{
	    @Override
	    public final void run()
	    {
	    	if (currentTimeView != null)
	    	{
	    		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	    		blinkVisible = !blinkVisible;
	    	}
	    }
	});
	
	/**
	 * Polls the service's position once a second and updates the seek bar and current-time label.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getPosition();
			        // A position of -1 means no position is known, so the label shows 0:00.
			        if (time != -1)
			        {
				    	seekBar.setProgress(time);
				        setCurrentTime(TimeFormat.format(time));
			        }
			        else
			        {
				        seekBar.setProgress(time);
				        setCurrentTime("0:00");
			        }
					
					// The runnable re-posts itself only while the service is playing, so the
					// polling ends by itself when playback pauses or stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
    /**
     * Receives the AudioService binding: it refreshes the controls, reconciles the shown playlist
     * with the service's, and then starts any pending automatic playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service runs in our own process, so its binder gives direct access to it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            
    		// Done first so the controls reflect the service before the playlist is reconciled.
    		updatePlaybackUi();
				
			if (audioService != null)
			{
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
		    			if (progressBlinker != null)
		    				progressBlinker.start();
		    		}
				}
			}
    		
    		// If the service holds a non-empty list that isSameAs ours, ours is replaced by the
    		// service's object so both share the current index and state; if the service's list is
    		// null or empty, ours is handed to it; a different non-empty list is left alone.
    		if (playlist != null)
    		{
    			if (audioService != null)
    			{
    				Playlist servicePlaylist = audioService.getPlaylist();
    				if (servicePlaylist != null && servicePlaylist.size() != 0)
    				{
    					if (playlist.isSameAs(servicePlaylist))
    					{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setResumeOnLoad(false);						
			    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			    			if (adapter != null)
			    				adapter.setPlaylist(servicePlaylist);
    					}
    				}
    				else
    				{
    					audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setResumeOnLoad(false);
    				}

	    			// An AutoPlayTrack index from the launching intent takes priority over
	    			// playFirstOnLoad, and both are cleared once one track has started.
	    			if (autoPlayTrack >= 0)
	    			{
	    				playTrack(autoPlayTrack);
	    				autoPlayTrack = -1;
	    				playFirstOnLoad = false;
	    			}
	    			else
	    			{
	    				if (playFirstOnLoad)
	    				{
	    					playTrack(0);
	    					playFirstOnLoad = false;
	    				}
	    			}
    			}
	    	}

    		updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Receives the AudioCacheService binding and starts a CacheSyncTask to reconcile cache records
     * with storage and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service runs in our own process, so its binder gives direct access to it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            
            // These file names are set before the sync task starts, which then queries the cache
            // service's entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio452033_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio452033.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            
            pendingCacheItem = null;
        }
    };

	/**
	 * Continues a ringtone, notification or alarm request once write-settings access is settled.
	 * Without WRITE_EXTERNAL_STORAGE it shows a rationale or asks directly, and
	 * onRequestPermissionsResult finishes using the saved track index; with it granted the sound
	 * is set at once. requestCode 1, 2 or 3 selects the ringtone type.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
    	pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(Audio452033.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    	{				
			// Permission is not granted. Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(Audio452033.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
		    	showConfirmDialog(getString(R.string.file_save_permission_request),
		    		new DialogInterface.OnClickListener()
		    		{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code is passed as the request code so
									// onRequestPermissionsResult can tell which sound type was
									// asked for.
									ActivityCompat.requestPermissions(Audio452033.this,
						    				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						    				pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
			    	},
			    	new DialogInterface.OnCancelListener()
			    	{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;								
						}
			    	});
		    }
		    else
		    {
				// No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(Audio452033.this,
		                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
    	}
		else
		{
	    	// Permission has already been granted
			switch (requestCode)
			{
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_ALARM_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is complete, so nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;								
		}
	}

	/**
	 * Asks the playlist manager for the saved playlist file, accepting it only when not older than
	 * maxAgeMilliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.selvevo.mp3.Audio452033.PlaylistManager.action.LOAD", null, Audio452033.this, Audio452033_PlaylistManager.class);
		loadIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452033_playlist.json");
		loadIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(loadIntent);
	}
    
	/**
	 * Called when a metadata lookup finishes; it ends the lookup and posts the dialog work to the
	 * main-thread handler, so callers may run on any thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clearing these first means onSaveInstanceState no longer saves a lookup to rerun.
		currentTask = null;
		pendingTrack = null;
		
	    if (handler != null)
	    {
	    	handler.post(new Runnable()
	    	{
	    		@SuppressWarnings("deprecation")
				@Override
				public final void run()
	    		{
	    			// Dismisses the progress dialog before the info dialog opens.
	    			removeDialog(3);
	    			
	    			String shoutcast = "";
	    			
	    			// TrackMetadata.empty() is compared by reference and stands for no stream
	    			// details.
	    			if (metadata != null && metadata != TrackMetadata.empty())
	    			{
		     			String lineSep = System.getProperty("line.separator");
		     			
	    				// A stream's song title follows the item title after two line separators,
	    				// for example "Radio" then a blank line then "Song".
	    				if (metadata.getSongTitle().length() > 0)
	    					trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
	    				else
	    					trackInfoTitle = item.title;
		    				
	    				// Five lines: online status, current and unique listeners, peak listeners,
	    				// maximum listeners and bitrate.
	    				shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
	    		    		getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
	    		    		getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
	    		    		getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
	    		    		getString(R.string.metadata_bitrate, metadata.bitrate);
	    			}
	    			else
	    			{
	    				trackInfoTitle = item.title;
	    			}
	    			
	    			trackInfoShoutcast = shoutcast;
	    			// Lookups reaching this method provide no artist, album or year, so those
	    			// sections stay hidden.
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = item.description;
	    			
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
					// Dialog 2 is filled by onPrepareDialog through updateTrackInfoBox.
					showDialog(2);
					
					isNewHtml(item.uri);
	    		}
	    	});
	    }
    }
	
	// Lets the screen follow the device's rotation again once a track-info lookup has ended
	void unlockOrientation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * New track info starts at the top of the dialog. Each info section is shown only when its
	 * text is non-empty; its heading, rule line and text are hidden together otherwise.
	 */
	void updateTrackInfoBox()
	{
		// Reset here, but onPrepareDialog puts the saved offset back after this call returns.
		trackInfoScrollY = 0;
		
		if (trackInfoView != null)
		{
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				String title;
				// An empty or missing title shows the track_has_no_title string instead.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					title = getString(R.string.track_has_no_title);
				else
					title = trackInfoTitle;
				
				titleTextView.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// The artist, album, year, stream and description sections repeat the same rule with
			// their own views, and any view the layout lacks is skipped.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastline != null)
					shoutcastline.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastline != null)
					shoutcastline.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);

				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					// The scroll is posted so it runs after the dialog has laid out its text; the
					// runnable reads trackInfoScrollY when it runs, after onPrepareDialog has
					// restored the saved offset rather than the zero set at the top.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
			            scrollView.post(new Runnable()
			            {
			                @Override
			                public final void run()
			                {
			                	scrollView.scrollTo(0, trackInfoScrollY);
			                }
			            });
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
		}
	}
	
	// Only false is passed: the lookup has ended, so onSaveInstanceState no longer saves it for a rerun
	void setIsLoadingTrackInfo(boolean loading)
	{
		if (!loading)
		{
			currentTask = null;
			pendingTrack = null;
		}
	}
	
	/**
	 * Applies a shuffle mode to the shown list and the service's list, redraws the rows, stores
	 * the mode under "PLAYLIST_MODE" and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			// Only SHUFFLE reorders the shown list; SEQUENTIAL just sets the mode on the playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// The service's playlist may be the same object as the shown one or a separate one.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			// The service's list is shuffled only when there is no shown list or its order differs
			// from the shown list's.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null)
					servicePlaylist.shuffle();
				else if (!servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// The list is redrawn in the new order, so each row plays the track it shows.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		// commit writes the preference synchronously before the method goes on.
		SharedPreferences prefs = getPlayerPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL and any other mode
	 * set the plain shuffle icon tinted with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			int color;
			
			switch (mode)
			{
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF and any unknown mode show the plain repeat icon in secondaryColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
	
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the repeat mode on the service and the shown list, updates the indicator, stores the
	 * mode under "REPEAT_MODE" and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPlayerPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the which argument;
		// dismissing without a button reaches onCancelListener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * Shows the pause button only when playing is true and the shown list is the service's list;
	 * in every other case the play button shows. Buttons are looked up when not yet cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean is_playing_track = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (is_playing_track)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (is_playing_track)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False for a null url or for the uri recorded in lastBadHtml; only then does onPrepareDialog
	 * skip the stream lookup.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Asks the user to open the system write-settings screen for this package; the answer returns
	 * through onActivityResult with request code 50, which then continues the saved request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selvevo.mp3"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;								
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;								
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;								
					}
				});
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio452033.this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Tints the control bar: color -1 asks for the primary text color of the toolbar theme, any
	 * other value is used as is. The secondary color comes from the theme relative to the primary
	 * color, or equals it when the theme attribute is missing.
	 */
	private void applyToolbarTheme(int color)
	{
    	// When the theme attribute is missing, the primaryColor field keeps its previous value.
    	if (color == -1)
    	{
    		int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleResId != 0)
			{
				// The local shadows the field, so both the local color and the field are assigned.
				int primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
				
		    	color = primaryColor;
		    	this.primaryColor = primaryColor;
			}
    	}
    	else
    	{
    		this.primaryColor = color;
    	}
    	
		secondaryColor = primaryColor;
		
		int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
	 * the item, the playlist folder and the type; external storage must be mounted, the index
	 * valid and the item not a live stream, and a ringtone needs a phone-capable device. Each
	 * failure shows a toast.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
    	if (isExternalStorageMounted())
    	{
    		if (playlist != null)
    		{
    			AudioItem item = null;
    			if (playlist.isValidIndex(itemIndex))
    				item = playlist.getItem(itemIndex);
    			
    			if (item != null)
    			{
    				if (item.type.isLiveStream())
    				{
    					Toast.makeText(Audio452033.this,
    			    				getString(R.string.unable_to_set_live_stream,
    			    						getRingtoneTypeName(ringtoneType)),
    			    				Toast.LENGTH_LONG).show();
    				}
    				else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
    				{
    					// only set ringtone if phone-capable
    					Toast.makeText(Audio452033.this, R.string.unable_to_set_ringtone_on_wifi,
    						Toast.LENGTH_LONG).show();
    				}
    				else
    				{
				    	// The service works from the passed item and folder, and its outcome
				    	// arrives as a broadcast to SetRingtoneReceiver.
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_ITEM", item);
				    	intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.selvevo.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    	startService(intent);
    				}
    			}
    			else
    			{
    				Toast.makeText(Audio452033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		}
    		else
    		{
    			Toast.makeText(Audio452033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else
    	{
    		Toast.makeText(Audio452033.this,
    			getString(R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(
    					ringtoneType)),
    			Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * The view is looked up on first use and a missing view ignores the text.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Plays the track at position: marks it current in the shown list, installs that list in the
	 * service and sends the play action with TRACK_INDEX. The item comes from the adapter, and
	 * nothing happens when the adapter has none there or the service is not yet connected.
	 */
	private void playTrack(int position)
	{
		// The index is set even when no item follows, so the selection can move without playback.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = null;

    	if (adapter != null)		
    		item = adapter.getItem(position);
		
		if (item != null)
		{
	        if (audioService != null)
	        {
        		// The service always gets the shown list, with startIndex 0 and no resume of a
        		// saved position.
        		audioService.setPlaylist(playlist);
        		audioService.startIndex = 0;
        		audioService.setResumeOnLoad(false);
	        	
    	        Intent intent = new Intent(audioService.getPlayAction(), null, Audio452033.this, audioService.getClass());
    	        intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", position);
    	        
    			// Started as well as bound so playback goes on after this activity unbinds in
    			// onStop.
    			startService(intent);

				// Cleared so the next title update looks the view up again.
				trackTitleView = null;
    			
    			// If not yet bound, the play intent also binds, and onServiceConnected refreshes
    			// the controls; otherwise they are refreshed now.
    			if (!serviceBound)
        		{
        			bindRequested = true;
            		bindService(intent, playerConnection, BIND_AUTO_CREATE);
        		}
    			else
    			{
    				updatePlaybackUi();
    			}
	        }
		}
	}
	
	/**
	 * The view is looked up on first use and a missing view ignores the text.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}	

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}

    /**
     * The text is stored in statusText even when the view is missing, so saved state and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(String newText)
    {
    	statusText = newText;
    	
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newText);
    }
    
    /**
     * Rebuilds the list from the resource arrays through the playlist manager. An empty playlist
     * carrying this screen's key, modes and owner class is placed in the manager's static holder
     * first, then the EXPAND intent names the four resource arrays and the file to save to. The
     * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
    	Intent expandIntent = new Intent("com.selvevo.mp3.Audio452033.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.selvevo.mp3.Audio452033_PlaylistManager.class);
    	Playlist.Builder builder = new Playlist.Builder(this);
    	builder.playlistKey = "Audio452033/playlist_0";
    	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
    	com.selvevo.mp3.Audio452033_PlaylistManager.setCurrentPlaylist(builder.build());
    	expandIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID", com.selvevo.mp3.R.array.Audio452033_track_files);
    	expandIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID", com.selvevo.mp3.R.array.Audio452033_track_titles);
    	expandIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selvevo.mp3.R.array.Audio452033_track_descriptions);
    	expandIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selvevo.mp3.R.array.Audio452033_track_types);
		expandIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452033_playlist.json");
		expandIntent.putExtra("com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(expandIntent);
    	
    	// Progress shows until the expansion broadcast collapses it.
    	expandRefreshAction();
    }

    /**
     * Shows the playlist field in the RecyclerView, restores the saved scroll and starts any
     * pending automatic playback. Playback starts only when the service is stopped, or paused on a
     * different list, so a track already playing is not interrupted.
     */
    private void updateTrackList()
    {
    	if (recyclerView == null)
    		return;
    	
    	// The first call creates the adapter with this activity as its click and context-menu
    	// listener; later calls only swap the playlist.
    	if (recyclerView.getAdapter() == null)
    	{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio452033);

			recyclerView.setAdapter(adapter);
    	}
    	else
    	{
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(playlist);
    	}

    	// Scrolls to the row saved by saveListState.
    	restoreListScroll();
    	
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack is consumed even when playback could not start, so it is tried once.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (playFirstOnLoad)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending, so there is no flag to clear.
				return;
			}

			playFirstOnLoad = false;
		}
    }
    
    /**
     * A preferences file with a fixed name, holding the shuffle and repeat modes; the list
     * position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences()
    {
    	return getSharedPreferences("com.selvevo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The saved value, which defaults to OFF, is used whenever preferences are available; the
     * playlist, then the service, then OFF serve only when getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    	if (repeatMode == null)
    	{
    		if (playlist != null)
    		{
    			repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null)
    		{
    			repeatMode = audioService.getRepeatMode();
    		}
    		else
    		{
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
	    
	    return repeatMode;
	}      
    
    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    	if (shuffleMode == null)
    	{
    		if (playlist != null)
    		{
    			shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null)
    		{
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else
    		{
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return shuffleMode;
    }      
    
    private Playlist.RepeatMode getSavedRepeatMode()
    {
	    Playlist.RepeatMode repeatMode = null;
	    
	    SharedPreferences prefs = getPlayerPreferences();
	    if (prefs != null)
	    	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	    
	    return repeatMode;
    }
	
	/**
	 * valueOf throws if the stored "PLAYLIST_MODE" string names no ShuffleMode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		return shuffleMode;
	}
	
	/**
	 * Reads "listIndex" from this activity's preferences, 0 when absent.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
    		int listIndex = prefs.getInt("listIndex", 0);

    		if (layoutManager != null)
    		{
        		layoutManager.scrollToPosition(listIndex);
    		}
    	}
	}

	/**
	 * Saves the first fully visible row under "listIndex", with -1 when no row is fully visible
	 * stored as 0, and the playlist's playback state and current index when a playlist exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
    		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == -1)
    			position = 0;
	    	
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null)
    		{
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null)
			    {
			    	editor.putInt("listIndex", position);
			    	if (playlist != null)
			    	{
			    		editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
				    editor.commit();
				}
    		}
		}
	}
	
	/**
	 * True when the shown list isSameAs the service's list, whether or not anything is playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 write-settings access needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}
	
	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as unable; an unavailable TelephonyManager
	 * counts as capable.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu item the request is kept in progressPending, and onCreateOptionsMenu expands
	 * the action once the item exists.
	 */
	private void expandRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a later menu does not show stale
	 * progress.
	 */
	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}
	
	/**
	 * Refreshes the seek bar, times, title and buttons from the service. When the shown list is
	 * the service's list the seek bar is enabled and filled from the current track; otherwise it
	 * is disabled, times read 0:00, the title shows no_track and blinking stops.
	 */
	private void updatePlaybackUi()
	{
		// Looked up every time because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				// Without a track only the progress is reset; the title and times keep their
				// values.
				if (audioService.hasTrack())
			    {
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text replaces the title only when no title is shown yet or
					// it shows no_track, so an error message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTime(TimeFormat.format(time));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					time = audioService.getDuration();
					if (time != -1)
						setTotalTime(TimeFormat.format(time));
					else
						setTotalTime("0:00");

					// Starts the once-a-second progress polling, which stops itself when playback
					// ends.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Replaced on every refresh; only user drags act on it.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// A drag seeks only while the shown list is the service's list,
								// but the time label follows the drag either way.
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});
				
		    	updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
		    	// Redrawing the rows clears any per-row playback marks.
		    	seekBar.setEnabled(false);
				seekBar.setProgress(0);
		    	updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist to save is first placed in the
	 * manager's static holder.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selvevo.mp3.Audio452033.PlaylistManager.action.SAVE", null, Audio452033.this, com.selvevo.mp3.Audio452033_PlaylistManager.class);
		intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452033_playlist.json");
		com.selvevo.mp3.Audio452033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Only acts once the time label has been looked up, and leaves the label visible.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
	 * the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// A progress request made before the menu existed is applied now that the item is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem((R.id.refresh));
			if (progressPending)
				expandRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {		
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu submenu = shuffleMode.getSubMenu();
    		if (submenu != null)
    		{
    			// Any mode other than SEQUENTIAL checks the shuffle-on entry.
    			int shuffleModeItemId = getShuffleMode() ==
    				Playlist.ShuffleMode.SEQUENTIAL ?
    					R.id.shuffle_mode_off :
    					R.id.shuffle_mode_on;
    			
    			MenuItem shuffleItem = submenu.findItem(shuffleModeItemId);
    			if (shuffleItem != null)
    				shuffleItem.setChecked(true);
    		}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu submenu = repeatMode.getSubMenu();
    		if (submenu != null)
    		{
    			int repeatModeItemId;
    			Playlist.RepeatMode mode = getRepeatMode();
    			switch (mode)
    			{
    				case ONE_TRACK:
    					repeatModeItemId = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					repeatModeItemId = R.id.repeat_mode_all;
    					break;
    				case OFF:
    				default:
    					repeatModeItemId = R.id.repeat_mode_off;
    					break;
    			}
    			
    			MenuItem repeatMenuItem = submenu.findItem(repeatModeItemId);
    			if (repeatMenuItem != null)
    				repeatMenuItem.setChecked(true);
    		}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items that set handled leave super out, the rest fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {		
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Scrolls only to a valid current index; otherwise a toast says there is no
				// current track.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(Audio452033.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
				
			// Saves the scroll position first so the rebuilt list reopens at the same row.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat entries act only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
        
			// The share text prefers the service's now-playing text plus the uri for remote
			// tracks, then the shown list's current track, then the station name.
			case R.id.share:
				String shareText = "";
				// The no_track placeholder is never shared as a title.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
						
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// This branch runs when the service has no track but the shown list has a
					// current index.
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}
				
				// With no track text, the share text falls back to the display name for
				// stationId.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, DisplayNames.getStationName(this, stationId));
			 
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            	sharingIntent.setType("text/plain");
            	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            	startActivity(sharingIntent);
				
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
        
			// The stop action goes to the service as a started intent.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio452033.this, audioService.getClass()));
				}

				handled = true;
				break;
		}
		
    	return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a track's context menu; each entry's item id is the row position and its group id is
     * the action, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// Ringtone needs a phone-capable device; notification and alarm sounds do not.
				if (ringtoneEnabled && isPhoneCapable())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				
				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				
				// Download entries appear only for downloadable items that are not live streams.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				
				// Reset position is offered when the cache service is bound, or when the row is
				// the current track of the service's list.
				if (audioService != null && (audioCacheService != null
					|| playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
					menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}
    
    /**
     * Request codes: 50 returns from the write-settings screen, and 1, 2 and 3 name the ringtone,
     * notification and alarm requests both in the permission request and in the pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    
    // Menu groups: 1-3 ringtone, notification and alarm sound, 4 share, 6 track info,
    // 11-19 download, playback and cache actions.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {    	
    	// The item id carries the row position set in onCreateContextMenu; -1 goes straight to
    	// super.
    	int position = item.getItemId();

    	if (position != -1)
    	{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 run the same chain: write-settings access first, then the storage
				// permission, then setAsRingtone with the matching RingtoneManager type.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, position);
						else
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
					
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, position);
						else
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
					
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, position);
						else
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
					}
					
					break;
					
				// Shares one row's track, falling back to the station name when the track gives no
				// text.
				case 4:
					if (shareEnabled)
					{
						Intent sharingIntent = null;
						
						if (playlist != null)
						{
							AudioItem itemToShare = playlist.getItem(position);
							if (itemToShare != null)
							{
								String shareText = buildNowPlayingText(itemToShare);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, DisplayNames.getStationName(this, stationId));

		            	        sharingIntent = new Intent(Intent.ACTION_SEND);
		            	        sharingIntent.setType("text/plain");
		            	        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Audio452033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio452033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (sharingIntent != null)
						{
	            	        startActivity(sharingIntent);
						}
					}
					break;
				
				// The track is stored first because onPrepareDialog for dialog 3 reads
				// pendingTrack to start the lookup.
				case 6:
					if (playlist != null)
					{
						AudioItem itemToScan = playlist.getItem(position);
						if (itemToScan != null)
						{
							pendingTrack = itemToScan;
							showDialog(3);
						}
					}

					break;
					
				// Downloads a track and plays it when done: a PendingIntent for AudioService's
				// play action with the track index, playlist id, manager prefix and title is
				// handed to the cache service to fire after the download.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem itemToDownload = playlist.getItem(position);
						if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), since the system treats PendingIntents with
							// equal intents and request codes as the same one.
							int requestCode = RequestCodes.next();
							String title = itemToDownload.title;
							
							Intent sourceIntent = new Intent("com.selvevo.mp3.audio.action.PLAY", null, Audio452033.this, AudioService.class);
							sourceIntent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", position);
							sourceIntent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
							
							if (playlist != null)
							{
								sourceIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", playlist.id);
							}
							
							sourceIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio452033_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								sourceIntent.putExtra("com.selvevo.mp3.extra.TITLE", title);
							}
							
							// A second PendingIntent lets the service reload this playlist from
							// its saved file when it plays the track.
							Intent loadPlaylistIntent = Audio452033_PlaylistManager.createLoadIntent(Audio452033.this, "Audio452033_playlist.json");
							sourceIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio452033.this, RequestCodes.next(), loadPlaylistIntent, 0));
							
							PendingIntent autoplayIntent = PendingIntent.getService(Audio452033.this, requestCode, sourceIntent, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes as a DOWNLOAD intent with the autoplay flag and
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(itemToDownload.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent intent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    		intent.putExtra("com.selvevo.mp3.extra.FROM_URI", itemToDownload.uri);
						    		intent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", true);
						    		intent.putExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
						    		startService(intent);
								}
								
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Audio452033.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
					
				// Downloads without playing, directly when the cache service is bound, else
				// through a DOWNLOAD intent with autoplay false.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem itemToDownload = playlist.getItem(position);
						if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.selvevo.mp3.extra.FROM_URI", itemToDownload.uri);
					    		intent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
					    		startService(intent);
							}
							else
							{
								audioCacheService.downloadFile(itemToDownload.uri);
							}
						}
					}

					break;
				}
				
				// Cancelling needs the bound cache service; without it the entry does nothing.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem itemToCancel = playlist.getItem(position);
						if (itemToCancel != null)
						{
							audioCacheService.cancelDownload(itemToCancel.uri);
						}
					}
					
					break;
					
				// Both groups play the row.
				case 14:
				case 15:
					playTrack(position);
					
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
					
				// Pause and stop act only on the current track of the service's list.
				case 16:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setResumeOnLoad(false);
						
				        Intent intent = new Intent(audioService.getPauseAction(), null, Audio452033.this, audioService.getClass());
		    			startService(intent);
					}
				
					break;
				
				case 17:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setResumeOnLoad(false);
						
				        Intent intent = new Intent(audioService.getStopAction(), null, Audio452033.this, audioService.getClass());
		    			startService(intent);
					}
					
					break;
				
				// Resets a track's saved position: the current track of the service's list is also
				// sought to 0, any other row only has its stored progress zeroed, which needs the
				// cache service.
				case 18:
				{
					boolean handled = false;
					
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setResumeOnLoad(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							}
							
							handled = true;
						}
						else if (audioCacheService != null)
						{
							// A row that is not the service's current track only changes when the
							// cache service is bound.
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							handled = true;
						}
						
						if (handled)
						{
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
					
				// Deletes the downloaded file, directly through the bound cache service or with a
				// DELETE intent.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem itemToDelete = playlist.getItem(position);
						if (itemToDelete != null)
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.selvevo.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.selvevo.mp3.extra.FROM_URI", itemToDelete.uri);
					    		startService(intent);
							}
							else
							{
								audioCacheService.deleteCache(itemToDelete.uri);
							}
						}
					}

					break;
				}

				// Unknown groups go to super; every known group reports the item as handled.
				default:
					return super.onContextItemSelected(item);
			}
			
    		return true;
    	}

    	return super.onContextItemSelected(item);
    }

    /**
     * Hook called by the base activity to set this screen's layout.
     */
    @Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Sets up the control bar, the track list and any restored dialog state, then picks the
	 * playlist source: a load or expansion already running, a saved or expanded list from the
	 * manager, or a list built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);	
	
		// Listen for local broadcasts from AudioService
	    broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio452033_activity_title);
	    
	    // The control bar is inflated from a stub; if inflation yields nothing the stub is hidden.
	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	    	stub.setLayoutResource(R.layout.music_controls);

	    	// The inflated id must be set before calling inflate().
	    	stub.setInflatedId(View.NO_ID);

	    	View stubInflated = stub.inflate();

	    	if (stubInflated == null)
	    		stub.setVisibility(View.GONE);
	    }

	    if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		// Must exist in the layout, since it is used here without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only the first creation assigns the default station.
		if (stationId == -1)
			stationId = DisplayNames.getDefaultStationId(this);
		
		boolean displayTrackInfo = false;

		// Restores the dialog texts, title, refresh flags and expandability saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			displayTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = displayTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Getting the AudioItem will also indicate that the details are still being retrieved
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				displayTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored title is shown at once, before the service reports anything.
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
			
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is missing means no automatic playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        
		// Cleared before the playlist is chosen, so only an explicit request plays the first
		// track.
		playFirstOnLoad = false;
		
		// If the manager is still busy from an earlier instance, no new request starts and the
		// result arrives through the playlist receiver; a fresh start only works out whether the
		// list is expandable.
		if (Audio452033_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio452033_track_types,
					R.array.Audio452033_track_files);
				
				needRefreshAction = playlistExpandable;
			}

			// Only an expansion shows refresh progress; a plain load does not.
			if (Audio452033_PlaylistManager.isExpanding(this))
			{
				expandRefreshAction();
			}
		}
		else
		{
			// With the manager idle, expandable lists are loaded from the saved file and others
			// are built here.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio452033_track_types,
				R.array.Audio452033_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A saved playlist up to one day old is used unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !displayTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// For static lists, just create the playback list and render the view
	            Playlist.Builder builder = new Playlist.Builder(this);
            	builder.playlistKey = "Audio452033/playlist_0";
            	builder = builder.withResources(this,
            		R.array.Audio452033_track_files,
            		R.array.Audio452033_track_titles,
            		R.array.Audio452033_track_descriptions,
            		R.array.Audio452033_track_types);
            	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    	    	builder.shuffleMode = getShuffleMode();
    	    	builder.repeatMode = getRepeatMode();
            	builder.ownerClassName = getClass().getName();
            	playlist = builder.build();
            	
            	// The service is not yet bound here, so pending automatic playback waits for
            	// onServiceConnected.
            	updateTrackList();
			}
		}
		
		// Volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarTheme to take its colors from the toolbar theme.
        applyToolbarTheme(-1);
	}
	
	/**
	 * Creates the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
	 * shown during a lookup. The framework reuses them and calls onPrepareDialog before each
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so updateTrackInfoBox and onSaveInstanceState can reach its
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						// Both closing paths clear the flag so the dialog is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
				break;
			
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress cancels the running task and removes the dialog so a
				// later lookup gets a fresh one; with no task, cancelling only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
			}
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Refills dialog 2 from the stored texts, or for dialog 3 starts the metadata lookup for
	 * pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// The saved scroll offset is kept through the refill, so a restored dialog opens where
			// it was left.
			int scrollY = trackInfoScrollY;
			if (showingTrackInfo)
				updateTrackInfoBox();
			trackInfoScrollY = scrollY;
		}
		else if (id == 3)
		{
			// A null track means there is nothing to look up, and an error toast is posted
			// instead.
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				// Live streams use StreamMetadataTask, assets AssetMetadataTask and other tracks
				// FileMetadataTask; the task is stored in currentTask so it can be cancelled.
				if (item.type.isLiveStream())
				{
					// A stream whose server last gave a bad answer (error -1 or -3) is not fetched
					// again. It shows its basic info right away.
					if (isNewHtml(item.uri))
					{
						pendingTrack = item;
						// The listener passes the result to showTrackInfo when the task finishes.
						StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio452033MetadataListener(this, item));
						
						currentTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrack = item;
					Audio452033TrackInfoCallback listener = new Audio452033TrackInfoCallback(this, item);
					
					// Assets are opened relative to the playlist folder when it is non-empty:
					// folder "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						currentTask = assetTask;
						
						try
						{
						    String uri = item.uri;
						    String folder = playlist != null ? playlist.folder : null;
						    
						    if (folder != null && !"".equals(folder))
						    	uri = folder + "/" + uri;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the lookup ends and the track's
							// basic info is shown through a posted runnable.
							e.printStackTrace();
					     	currentTask = null;
					    	pendingTrack = null;
					    	
					    	if (handler != null)
					    	{
					    		handler.post(new Audio452033ShowInfoRunnable(this, item));
					    	}
						}
					}
					else
					{
						// Other tracks are looked up from their uri.
						FileMetadataTask downloadTask = new FileMetadataTask(listener);
						currentTask = downloadTask;
						downloadTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio452033ErrorToastRunnable(this));
				}
			}
		}
	}
	
	/**
	 * The type and title feed the base activity's analytics reporting.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{		
		return getString(R.string.Audio452033_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Delegates to the shared helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return Audio452033.activityHelper.isParentReachable(this, "material");
	}
	
	/**
	 * A color of -1 means no swatch color, so the control-bar background is left as is; the text
	 * colors are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// primaryColor may be -1, in which case the theme's text color is used.
		applyToolbarTheme(primaryColor);
	}
	
	/**
	 * A denied permission or empty results do nothing; the saved index picks the track, since the
	 * request may have come from a dialog after this activity was paused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
        	
			default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
		}
		
		// Every result ends the pending request, including unknown codes passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Handles the return from the system screen that grants MANAGE_WRITE_SETTINGS,
	 * continuing the request that was pending before it was opened.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Both values must still be set; continuing may show the storage permission prompt
				// next.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
			    	setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;								
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Dispatches the control-bar buttons; previous and next go to the service only while the shown
     * list is the service's, otherwise they move the local selection and redraw the rows.
     */
    @Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
                // Play installs the shown list in the service and plays its current index, or 0
                // without a list.
                if (audioService != null)
                {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;

			        Intent intent = new Intent(audioService.getPlayAction(), null, Audio452033.this, audioService.getClass());
    	        
			        // Passed as given; the shown list's current index may be -1.
			        intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio452033.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio452033.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isCurrentPlaylistPlaying also guarantees audioService is non-null here.
				if (isCurrentPlaylistPlaying())
				{
		            Intent intent = new Intent(audioService.getPreviousAction(), null, Audio452033.this, audioService.getClass());
			        startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio452033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())       
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio452033.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// MANUAL marks the move as a user action rather than the end of a track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio452033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, and shows a toast
				// with the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				
				 // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				 switch (mode)
				 {
	        		case ONE_TRACK:
	        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        			break;
	        		case ALL_TRACKS:
	        			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        			break;        					
					case OFF:
	        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        			break;
					default:
						break;
				 }
			}
		}
	}
    
    @Override
	public final void onItemClick(int position)
	{
    	// RecyclerView reports -1 for a row no longer in the adapter, so negative positions are
    	// ignored.
    	if (position < 0)
    		return;
    	
        // Row taps go through the same path as the play entry of the context menu.
        playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The framework calls this during a configuration change, before the activity is recreated.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChangePending = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * The list position is saved on every pause so it survives leaving the screen.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
			
		configChangePending = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running metadata lookup and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * When the screen returns, an expandable list is refreshed: an EXPANDED status expands again,
	 * a SAVED status reloads the saved file accepting it up to one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refreshAds();
			
			PlaylistStatus status = Audio452033_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both services are bound together once; onStop unbinds both and clears the flags.
		if (!serviceBound && !bindRequested)
		{
	    	bindRequested = true;
	    	
	    	// The START intent with player type 0 creates the service if needed.
	    	Intent intent = new Intent("com.selvevo.mp3.audio.action.START", null, this, AudioService.class);
			
			intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
	    	
	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        bindService(new Intent("com.selvevo.mp3.AudioCache.action.START", null, this, AudioCacheService.class),
	        	cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager, so only broadcasts from this
		// app's process reach them.
		if (audioServiceReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.selvevo.mp3.broadcast.STATE_CHANGED");
    		filter.addAction("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.selvevo.mp3.broadcast.POSITION_CHANGED");
    		filter.addAction("com.selvevo.mp3.broadcast.TRACK_CHANGED");
    		filter.addAction("com.selvevo.mp3.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    	    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.selvevo.mp3.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null)
    	    	broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.selvevo.mp3.Audio452033.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null)
    	    	broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Uses whatever service reference is held; on the first start it is null, so the bar shows
		// no track until onServiceConnected refreshes it.
		updatePlaybackUi();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Saves the dialog texts and scroll, the pending lookup, the title and the refresh flags so
	 * onCreate can rebuild this state after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);

		// Saved only while a lookup is pending, so onCreate treats its presence as a lookup to
		// restore.
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
    public void onStop()
    {
        super.onStop();
        
		// Saves an expandable list unless the manager is already saving or expanding one.
		if (playlistExpandable && !Audio452033_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Cancelled so the background scan stops touching the cache service after the screen
		// leaves.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both connections were bound together in onStart, so both are unbound here.
		if (serviceBound || bindRequested)
		{
			// Detach our existing connection.
		    unbindService(playerConnection);
		    unbindService(cacheConnection);
		    serviceBound = false;
		    bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
		}
		
		// Cleared so a restart looks the views up again.
		trackTitleView = null;
		seekBar = null;
        
    	// Collapses any refresh progress and clears progressPending.
    	collapseRefreshAction();
    }
}

/*
 * Shows a track list and controls a separate playback service, while a cache service tracks each
 * track's downloads and saved files. onStart binds both services and registers three local
 * receivers. When the player connects, the activity's playlist is handed over or the service's
 * matching instance is adopted, and a requested track may start. The playlist is built from
 * resource arrays, or loaded and expanded by a playlist manager service that answers by broadcast
 * and is then merged with the player's copy. Shuffle and repeat persist in a named preferences
 * file, and onStop undoes onStart, saving an expandable playlist first.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio452027 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it, with the "material"
     * setting, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls bar; it
     * stays zero until onToolbarSwatchReady receives a primary colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept in the saved-instance bundle and compared with
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * The bound playback service, or null before the first connection and after onDestroy. Almost
     * every control path checks it before use. onServiceDisconnected leaves it set, so a non-null
     * value does not by itself mean the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true when the cache service connects and false when it disconnects; the handlers test
     * cacheService, not this flag.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. When it is null, download and delete requests start the service
     * with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * runs per visible period.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog's content, created in onCreateDialog for id 2.
     * updateTrackInfoBox fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text in pixels. It travels through the bundle so a
     * recreated dialog reopens at the same place, and it is reset to 0 for newly shown info.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings hold what the info dialog shows. populateTrackInfo fills them
     * and the bundle carries them across recreation, so the dialog can be redrawn without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. The track-info context item sets it before showing
     * dialog 3, onPrepareDialog reads it to start the lookup, and it is cleared when the lookup
     * ends or is cancelled. While it is set it is saved in the bundle, so a recreated screen
     * starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    LoadTask currentTask;
    /**
     * isNewHtml compares a stream uri with it, and a stream whose uri equals it is shown without a
     * metadata lookup. Being volatile, a write from one thread is seen by the next read on
     * another.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays describe a playlist that the playlist manager must load or
     * expand. It decides whether onStop saves the playlist, whether onRestart reloads it and
     * whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the playlist and the service are
     * present. onServiceConnected and refreshAdapter each clear it once they act on it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, present only when needRefresh was true at menu
     * creation; its expanded action view serves as the progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu replays it, and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog, id 2, is meant to be open. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog refills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced wholesale by a loaded or expanded list,
     * or by the service's own instance when the two match, so other code should read this field
     * rather than keep its own reference.
     */
    private Playlist playlist;
    private AudioCacheManager cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station whose name fills the share text when no track text is available; it is -1 until
     * onCreate asks DisplayNames for the default.
     */
    int stationId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position kept while the user
     * passes through permission dialogs or the system settings screen. A value of -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by every showToast call, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for the play, pause and skip buttons and the time and title texts. The start value is
     * replaced by applyTheme during onCreate, and again when the toolbar swatch arrives.
     * secondaryColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only when the player connection reports in, while serviceStarted
     * becomes true as soon as a bind is requested. onStart binds only when both are false, and
     * onStop clears both, so each visible period binds once.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the per-track context menu entries and the share action; each entry is offered
     * and handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Visibility phase of the blinking current-time text; it is flipped on every blink step.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from lookup
     * callbacks run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track position passed in the launch intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, either when the service connects or in refreshAdapter, whichever sees both
     * the playlist and the service first.
     */
    private int autoPlayTrack = -1;

    //
    // After the service is set up, establish the playlist provided if provided otherwise
    // count on the service to have it as loaded by PlaylistManager.
    //
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object itself; its get() may yield
            // null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service state can be
            // read.
            updatePlayerUi();

            if (audioService != null)
            {
                // A track paused on this playlist is shown by blinking the elapsed time.
                if (isPlayingThisPlaylist() == true)
                {
                    AudioService.PlaybackState audioServiceState = audioService.getPlaybackState();
                    if (audioServiceState == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service holds nothing, so it takes this activity's playlist from index 0,
                // without resuming an earlier position.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                else if (playlist.isSameAs(servicePlaylist) == true)
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                //
                // If we are setting up a service, start playing index immediately
                // after updating UI
                //
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's values once it is bound.
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still refers to the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder type as the player connection; the cache service object comes from its
            // reference.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The cache service is pointed at its data files before the sync task reads any cache
            // entry.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio452027_cache.dat");
            // A fresh task is made per connection because an AsyncTask runs only once. activity
            // must be set before execute, since doInBackground reads it at once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio452027.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The cache session is cleared on disconnect, while cacheService keeps its last value.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each step flips the elapsed-time text between visible and invisible. BlinkController decides
     * when steps run, and stopBlinking makes the text visible again after stopping it.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState == true)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, then posts itself again one
     * second later while the service reports playing. The loop therefore ends by itself on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // A position of -1 is passed to the bar unchanged, and the text shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title "T", artist "A", year "Y" gives "T (A, Y)"; title only gives "T"; no title
     * falls back to the uri. The result is wrapped in the listening_to string unless it is
     * empty.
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

                // Extras go in parentheses in the order artist, album, year, separated by commas;
                // with no artist the list starts at the album. For example title "T", album "B",
                // year "Y" and no artist give "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title;

                    text = text + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                        {
                            text = text + ", " + album;
                        }

                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }

                    text = text + ")";
                }
                else
                {
                    text = title;
                }

                // For a remote item the uri follows after one space, so "T (A)" becomes "T (A)", a
                // space, then the uri.
                if (item.isRemote() == true)
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, and it is not appended a second time for
                // remote items. An item with neither title nor uri yields an empty string.
                title = item.uri;
                if (title != null && title.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Empty text is returned as it is, so callers can test its length and fall back to the
        // station name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }

    /**
     * Continues a ringtone, notification or alarm request once system settings may be written;
     * request codes 1, 2 and 3 map to the three RingtoneManager types. With storage permission
     * already granted the service starts at once. If the platform wants a rationale, a confirm
     * dialog asks first; otherwise the system prompt appears. In both of those cases the answer
     * arrives in onRequestPermissionsResult, which reads the pending fields stored here.
     */
    private void handleStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Nothing is left pending once the service has been started.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
        {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored pending code is used as the request code, so
                            // onRequestPermissionsResult can map the answer back to the sound
                            // type.
                            ActivityCompat.requestPermissions(Audio452027.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingRequestCode);
                            break;
                        // Cancel, any other button and dismissing the dialog all drop the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the stored repeat mode. loadRepeatMode supplies OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks here apply only when the preferences object is null. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * Named preferences file shared by the shuffle and repeat settings. The list position goes to
     * getPreferences, the activity's own file, and not here.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.selvevo.mp3.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Scrolls to the row saveListPosition stored, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
     * playback state name and current index. commit writes synchronously, so the values are on
     * disk before the caller continues.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Gives the recycler an adapter over the current playlist, restores the scroll position, then
     * handles any pending autoplay. It runs when onCreate builds the playlist from resources and
     * when a loaded or expanded playlist arrives. The autoplay may therefore happen here, if the
     * service connected before the playlist existed.
     */
    private void refreshAdapter()
    {
        if (recycler == null)
        {
            return;
        }

        //
        // This will always reset the adapter data
        //
        if (recycler.getAdapter() == null)
        {
            // The activity is passed as both click and context-menu listener, so row taps reach
            // onItemClick and long presses reach onCreateContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452027);
            recycler.setAdapter(adapter);

        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Nothing starts until both the playlist and the service exist; onServiceConnected covers
        // the other order of arrival.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or when it is paused on a different
                // playlist. A pause on this same playlist is kept, so the user's paused position
                // is not overwritten.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
                {
                    playTrackAt(autoPlayTrack);
                }

                // The request is dropped even when playback was not started, so a later refresh
                // does not replay it.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending == true)
            {
                //
                // Start playing the first track in the list if the service isn't busy
                // otherwise and we've asked for auto playing
                //
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());

                // Same rule as above, applied to the first track.
                if (audioService.isStopped() == true || (audioService.isPaused() == true && isPlaylistSame == false))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Takes a lookup result, which may come from a background task, and shows it through the
     * handler. currentTask and pendingItem are cleared at once, so a save from here on no longer
     * records a lookup in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // it anew. The info fields are filled before showDialog(2), so onPrepareDialog
                    // draws them.
                    removeDialog(3);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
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

    // New track info starts at the top of the dialog.
    void updateTrackInfoBox()
    {
        String titleText;
        TextView textView;
        ScrollView scroller;
        View view;

        trackInfoScrollY = 0;

        // The view exists only after dialog 2 has been created once.
        if (trackInfoView != null)
        {
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or missing title shows the track_has_no_title text instead.
                titleText = "";
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleText = trackInfoTitle;
                }
                else
                {
                    titleText = getString(R.string.track_has_no_title);
                }

                textView.setText(titleText);
            }

            // Each section (heading, divider line and text) is shown only when its value is
            // non-empty and set to GONE otherwise, so empty sections take no space. Artist, album,
            // year, the trackInfoShoutcast block and the description all follow this pattern.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            view = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            view = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            view = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted to the scroll view, so it runs after the new text has
                    // been laid out and the saved offset can be reached.
                    scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null)
                    {
                        final ScrollView finalScroller = scroller;
                        scroller.post(new Runnable()
                        {
                            public final void run()
                            {
                                finalScroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Only false is passed: the lookup has ended, so onSaveInstanceState no longer saves it for a rerun
    void setIsLoadingTrackInfo(boolean loading)
    {
        if (loading == false)
        {
            currentTask = null;
            pendingItem = null;
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, which may be the
     * same object. It then redraws, stores the choice, and shows the toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A missing activity playlist counts as pending, so the service list is shuffled
                // on its own. Otherwise the service list is shuffled only when hasSameOrder
                // reports that its order differs from the activity's list.
                boolean isShufflePending = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (isShufflePending == true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The list is redrawn in the new order, so each row plays the track it shows.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0)
        {
            showToast(showText);
        }
    }

    /**
     * Tints the shuffle indicator with the accent colour while shuffling. Sequential play, or any
     * other mode, uses the secondary colour and the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            int color;

            switch (mode)
            {
                case SHUFFLE:
                {
                    color = accentColor;
                }
                break;
                case SEQUENTIAL:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                }
                break;
                default:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the playlist, redraws the indicator and stores
     * it under REPEAT_MODE, the key loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String showText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0)
        {
            showToast(showText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
     * icon. Both repeating modes end with the accent colour and OFF with the secondary one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            int color;

            switch (newMode)
            {
                case ONE_TRACK:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                }
                break;
                case ALL_TRACKS:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                }
                break;
                case OFF:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                }
                break;
                default:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument. Back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String promptText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(promptText);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only while the service plays this screen's playlist; otherwise play
     * shows, even while another playlist plays. Once both buttons are found, exactly one of them
     * is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying == true && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility((isPlaying == true) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlaying == true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFile(String filename)
    {
        boolean exists = false;

        if (cacheService != null && filename != null && filename.length() > 0)
        {
            String filePath = cacheService.getFilePath(filename);
            File file = new File(filePath);
            exists = file.exists();
        }

        return exists;
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; any other type throws.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
        {
            resId = R.string.alarm_sound;
        }
        break;
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            resId = R.string.notification_sound;
        }
        break;
        case RingtoneManager.TYPE_RINGTONE:
        {
            resId = R.string.ringtone;
        }
        break;
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        }

        String typeName = getString(resId);
        return typeName;
    }

    /**
     * A null uri is never new, and a null lastHtml makes any non-null uri new.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNew = uri != null && !uri.equals(lastHtml) ? true : false;
        return isNew;
    }

    /**
     * Without a telephony manager the device counts as having a phone. PHONE_TYPE_NONE marks a
     * device without one, where a ringtone cannot be set.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and, for ringtones only, that a phone is available. The first failure
     * shows a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void startRingtoneService(int playlistIndex, int ringtoneType)
    {
        if (isExternalStorageMounted() == true)
        {
            if (playlist != null)
            {
                AudioItem ringtoneItem = null;

                if (playlist.isValidIndex(playlistIndex))
                {
                    ringtoneItem = playlist.getItem(playlistIndex);
                }

                if (ringtoneItem != null)
                {
                    if (ringtoneItem.type.isLiveStream() == true)
                    {
                        String typeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneAvailable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvevo.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index as current even when playback cannot start. The item comes from the adapter,
     * so an index the adapter has no item for, or a missing service, stops here. Otherwise the
     * service is given the playlist and then a play intent carrying the track index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes setTrackTitle look it up again.
            titleView = null;
            // With no live binding yet, binding now delivers onServiceConnected, which refreshes
            // the UI; otherwise the UI is refreshed directly.
            if (serviceBound == false)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Remembers the text in statusText as well as showing it, because other code compares
     * statusText with no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Below API 23 the check is skipped and writing is taken as allowed; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50. onActivityResult then checks again and, if writing is now allowed,
     * continues with handleStoragePermission using the pending fields stored here.
     */
    private void requestSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String promptText = getString(R.string.write_settings_permission_request);

        showConfirmDialog(promptText, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvevo.mp3"));
                        startActivityForResult(intent, 50);
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, so a read-only mount counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = true;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false)
        {
            mounted = false;
        }

        return mounted;
    }

    /**
     * The view is looked up once and cached; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rewinds the bar to 0 and the elapsed time to 0:00, looking the bar up again if onStop
     * cleared it.
     */
    private void resetProgressDisplay()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Expanding the refresh item shows progress; if the menu does not exist yet, the request waits
     * in startProgressWhenReady.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any waiting request, so a menu created later shows no progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and redraws the player area; without a seek bar in the layout it
     * does nothing. While the service plays this playlist, the bar is enabled and filled in, the
     * progress loop starts if playing, and a seek listener is attached. Otherwise the bar is
     * disabled, both times read 0:00 and the title reads no_track.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist() == true)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true)
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown yet or the
                    // title reads no_track, so text set by a broadcast or an error stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1)
                    {
                        timeText = TimeFormat.format(duration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying() == true)
                    {
                        // Starts the one-second refresh loop, which progressUpdater then continues
                        // by itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only while this playlist is
                        // playing; progress set from code arrives with fromUser false and is
                        // ignored. During a drag the label follows the thumb even when the service
                        // plays another list.
                        if (fromUser == true && audioService != null)
                        {
                            if (isPlayingThisPlaylist() == true)
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so that no track shows as current.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets accentColor and secondaryColor and tints the controls with them. An argument of -1 asks
     * for the primary text colour of the toolbar theme; if that theme cannot be resolved, the
     * previous accentColor stays. secondaryColor starts equal to the accent and is derived from it
     * through the toolbar theme when there is one.
     */
    private void applyTheme(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        secondaryColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }

        // Play, pause and skip buttons and the time and title texts take the accent. The two mode
        // indicators take the secondary colour until refreshModeIndicators recolours them for
        // their modes.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(this.accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(this.accentColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(this.accentColor);
        }
    }

    /**
     * Prepares a newly loaded playlist before the service receives it, so the service keeps its
     * place. The playlist cache is refreshed, then the new list takes the service's current index
     * and playback state. When the service plays an unrelated playlist, nothing changes, and the
     * service is not given the new list either.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.refreshCache();
                // If the service already holds a playlist equal to this activity's one, the new
                // playlist takes the service's index as it is; otherwise the index is fixed up.
                boolean sameTracks = servicePlaylist.matches(playlist);

                if (sameTracks == false)
                {
                    boolean samePlaylist = servicePlaylist.isSameAs(newPlaylist);

                    //
                    // The service is playing an unrelated playlist; leave it alone
                    //
                    if (samePlaylist == false)
                    {
                        return;
                    }

                    // Example: the service's list says index 4, but its current item is Y, which
                    // sits at position 2 in the new list. The lookup by item, then by uri, yields
                    // 2. If Y is not found, or there is no current item, the index is -1, fails
                    // isValidIndex, and the new list keeps its own index.
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    if (serviceIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                else
                {
                    // The same tracks in the same order: the service's track keeps its index.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }

                // The playback state is copied too, so the rows show the service's state.
                AudioService.PlaybackState serviceState = audioService.getPlaybackState();
                newPlaylist.playbackState = serviceState;
            }

            //
            // Set the playlist on the audio service
            //
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, with the fallbacks that getShuffleMode and
     * getRepeatMode apply.
     */
    private void refreshModeIndicators()
    {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * The blinker is stopped only when the time view exists, and the text is made visible right
     * afterwards, so a blink cycle cannot end with it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs this screen's. It gates the play and
     * pause buttons, the seek bar, skipping, and every service broadcast.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThis = false;

        if (audioService != null)
        {
            isPlayingThis = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlayingThis;
    }

    /**
     * Fills the dialog fields from an item and its stream metadata. Null metadata, or the
     * TrackMetadata.empty() instance compared by identity, means no lookup result: the title is
     * the item's and the other fields are cleared. With metadata the title gains the song title
     * after a blank line, e.g. "Radio", two line breaks, "Song". trackInfoShoutcast then gets five
     * lines: status, current and unique listeners, peak, maximum and bitrate.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
        else
        {
            String description;
            String delim = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                description = item.title + delim + delim + metadata.getSongTitle();
            }
            else
            {
                description = item.title;
            }

            trackInfoTitle = description;

            description = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            description = description + delim + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
            description = description + delim + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
            description = description + delim + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
            description = description + delim + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
            trackInfoShoutcast = description;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }

        trackInfoDescription = item.description;
    }

    /**
     * Plays the playlist's current index, or index 0 when there is no playlist, after handing the
     * playlist to the service. Nothing happens before the service is bound.
     */
    private void onPlayClick()
    {
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause and stop go to the service as intents, not direct calls; nothing happens before it is
     * bound.
     */
    private void onPauseClick()
    {
        if (audioService != null)
        {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void onStopClick()
    {
        if (audioService != null)
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * When the service plays this playlist, the service moves back. Otherwise only the playlist's
     * current index moves and the rows are redrawn, so the next play starts there.
     */
    private void onPrevClick()
    {
        if (isPlayingThisPlaylist() == true)
        {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null)
        {
            playlist.previous();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors onPrevClick. Without the service the playlist advances with the MANUAL reason, so
     * repeat-one does not hold it on the same track.
     */
    private void onNextClick()
    {
        if (isPlayingThisPlaylist() == true)
        {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between the
     * two.
     */
    private void onSetShuffleClick()
    {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    }

    /**
     * Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
     * mode.
     */
    private void onSetRepeatClick()
    {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode)
        {
            case OFF:
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            }
            break;
            case ONE_TRACK:
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }
            break;
            case ALL_TRACKS:
            {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
            break;
            default:
                break;
        }
    }

    /**
     * The playlist object is handed to the manager through its static slot, and the manager is
     * then asked to write it to the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selvevo.mp3.Audio452027.PlaylistManager.action.SAVE", null, this, Audio452027_PlaylistManager.class);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452027_playlist.json");
        Audio452027_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the playlist file if it is no older than maxLoadAge milliseconds.
     * The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxLoadAge)
    {
        Intent intent = new Intent("com.selvevo.mp3.Audio452027.PlaylistManager.action.LOAD", null, this, Audio452027_PlaylistManager.class);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452027_playlist.json");
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying this screen's key, load mode and current shuffle and
     * repeat modes, and hands it to the manager. The manager is asked to fill it from the four
     * track arrays and save the result to the playlist file. Progress shows in the refresh item
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selvevo.mp3.Audio452027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452027_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Audio452027/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist emptyPlaylist = builder.build();
        Audio452027_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452027_track_files);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452027_track_titles);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452027_track_descriptions);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452027_track_types);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452027_playlist.json");
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    //
    // OnClickListener interface implementation
    //

    @Override
    public void onClick(View view)
    {
        // Dispatches the control buttons by view id; other ids and a null view are ignored.
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                onPlayClick();
            }
            else if (viewId == R.id.pause)
            {
                onPauseClick();
            }
            else if (viewId == R.id.stop)
            {
                onStopClick();
            }
            else if (viewId == R.id.prev)
            {
                onPrevClick();
            }
            else if (viewId == R.id.next)
            {
                onNextClick();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                onSetShuffleClick();
            }
            else if (viewId == R.id.indicator_repeat)
            {
                onSetRepeatClick();
            }
        }
    }

    //
    // From PlaylistAdapter.ItemClickListener
    //

    @Override
    public final void onItemClick(int itemPosition)
    {
        // A negative position, such as the recycler's NO_POSITION of -1, is ignored.
        if (itemPosition < 0)
        {
            return;
        }

        playTrackAt(itemPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //
    // From PlaylistAdapter.ContextMenuListener
    //

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition)
    {
        // Builds the long-press menu for a track. The group id tells onContextItemSelected which
        // action was chosen, and the item id carries the track position. An invalid position gives
        // an empty menu.
        if (playlist != null)
        {
            if (playlist.isValidIndex(itemPosition) == true)
            {
                AudioItem item = playlist.getItem(itemPosition);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a device with a phone.
                if (ringtoneEnabled == true && isPhoneAvailable() == true)
                {
                    menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled == true)
                {
                    menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled == true)
                {
                    menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled == true)
                {
                    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
                }

                // The cache entries: a downloadable track can be downloaded (and played), its
                // download cancelled or deleted; the saved position is reset where the handler acts.
                if (item != null && item.isDownloadable() == true && item.type.isLiveStream() == false)
                {
                    menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                    menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
                }

                // Reset position is offered for any track while the cache service is bound, since
                // it can clear any track's stored progress. Without that service it is offered
                // only for the track the service is currently on in this playlist.
                if (audioService != null && (cacheService != null || playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)))
                {
                    menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    //
    // From AndromoActivity
    //

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent screens, read from a string array resource.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio452027_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // A primary colour of -1 leaves the controls bar as it is. The secondary colour always
        // goes to applyTheme, where -1 triggers the theme lookup.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(secondaryColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestSettingsPermission uses for the system settings screen. The result
        // code is ignored and canWriteSettings is checked again; if writing is allowed, the stored
        // request continues into the storage permission step.
        if (requestCode == 50)
        {
            boolean hasPermission = canWriteSettings();

            if (hasPermission == true)
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no track position, so the item is left to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group ids match those added in onCreateContextMenu: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, 11-19 the cache entries. The item id carries the track position.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                    // pendingItem.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        boolean trackEvent = false;
        AudioItem audioItem;

        switch (groupId)
        {
            case 1:
            {
                if (ringtoneEnabled == true)
                {
                    // Without permission to write settings, the request is parked and the system
                    // settings screen opened; onActivityResult continues from there.
                    if (canWriteSettings() == true)
                    {
                        handleStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(1, itemId);
                    }
                }
            }
            break;
            case 2:
            {
                if (notificationEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        handleStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(2, itemId);
                    }
                }
            }
            break;
            case 3:
            {
                if (alarmEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        handleStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(3, itemId);
                    }
                }
            }
            break;
            case 4:
            {
                if (shareEnabled == true)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            // An item with neither title nor uri gives empty text, so the station
                            // name is shared instead.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, DisplayNames.getStationName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 11:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it is not matched against an earlier one with an equal intent and
                        // reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent is not started now. It is wrapped in a PendingIntent and
                        // given to the download request as its autoplay intent, together with the
                        // playlist id, the manager's action prefix, the title if any, and a
                        // pending load intent for the playlist file.
                        Intent playIntent = new Intent("com.selvevo.mp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio452027_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.selvevo.mp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio452027_PlaylistManager.buildLoadIntent(this, "Audio452027_playlist.json");
                        playIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with the DOWNLOAD action, the same uri and the
                            // autoplay intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            trackEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
                    {
                        // Same fallback as for download-and-play, without autoplay.
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case 13:
            {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Cases 14 and 15 both play the track at the given position.
            case 14:
            case 15:
            {
                playTrackAt(itemId);
                trackEvent = true;
            }
            break;
            case 16:
            {
                // Pause (16) and stop (17) act only on the track the service is currently on in
                // this playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 18:
            {
                // For the service's current track in this playlist, the player seeks to 0 and any
                // stored progress is zeroed as well. For any other track only the cache service's
                // stored progress is zeroed, which needs that service bound. Rows are redrawn only
                // when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed == true)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // As with downloads, deletion calls a bound cache service directly or
                        // starts it with the DELETE action.
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.selvevo.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent == true)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts only; the receivers are registered with it in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452027_activity_title);
        boolean wasShowingTrackInfo = false;
        // The controls bar is a stub until inflated, so it is inflated before any button lookup.
        // setInflatedId(NO_ID) keeps the id given in the inflated layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();

            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control button is routed to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton modeButton = (ImageButton)findViewById(R.id.prev);
        if (modeButton != null)
        {
            modeButton.setOnClickListener(this);
        }

        modeButton = (ImageButton)findViewById(R.id.next);
        if (modeButton != null)
        {
            modeButton.setOnClickListener(this);
        }

        modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (modeButton != null)
        {
            modeButton.setOnClickListener(this);
        }

        modeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (modeButton != null)
        {
            modeButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Item changes do not alter the recycler's own size, so it need not re-measure itself on
        // each change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = DisplayNames.getDefaultStationId(this);
        }

        // Restores the track-info dialog state, the title and the refresh flags. A saved
        // pendingItem counts as a dialog in progress when the load age is chosen below.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Only the AutoPlayTrack extra of the launch intent is used here.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is loaded from the
        // playlist file, accepting one up to 86400000 ms (24 hours) old, or passing 0 when a
        // track-info dialog is being restored. A plain playlist is built straight from the four
        // resource arrays and shown. While the manager is loading, only the flags are set here and
        // the playlist arrives by broadcast.
        if (Audio452027_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452027_track_types, R.array.Audio452027_track_files);

            if (playlistExpandable == true)
            {
                needRefresh = true;
                long maxLoadAge = 0;

                if (showingTrackInfo == false && wasShowingTrackInfo == false)
                {
                    maxLoadAge = 86400000;
                }

                loadPlaylist(maxLoadAge);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Audio452027/playlist_3";
                builder = builder.withResources(this, R.array.Audio452027_track_files, R.array.Audio452027_track_titles, R.array.Audio452027_track_descriptions, R.array.Audio452027_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation the flags came from the bundle; on a fresh start they are worked
            // out from the track arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio452027_track_types, R.array.Audio452027_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio452027_PlaylistManager.isExpanding(this) == true)
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the accent from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Id 3 is the progress dialog for a track-info lookup and id 2 the dialog showing the
        // result; other ids go to the superclass.
        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                int messageId = R.string.getting_track_info;
                String message = getString(messageId);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the item, so it is not restarted after recreation.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the info dialog either way clears showingTrackInfo, so it is
                        // neither refilled nor restored later.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item becomes an always-visible toolbar action with its own icon, or it is
        // removed.
        if (shareAsAction == true)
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

        // The refresh item is kept only when needRefresh is set, and a progress request made
        // before the menu existed is shown now.
        if (needRefresh == true)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any lookup and drops the pending item and the service reference before the
        // superclass tears the screen down.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Scrolls to the playlist's current track, or shows no_current_track when there is
                // none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) == true)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    String message;
                    final int messageId = R.string.no_current_track;

                    message = getString(messageId);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                result = true;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_single:
            {
                // Repeat items act only when a playlist exists; otherwise the selection is passed
                // on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            case R.id.share:
            {
                String shareText = "";
                String title;

                // The share text comes from the service's now-playing text when it has a track,
                // plus the uri of a remote current item. Otherwise it comes from the playlist's
                // current item through buildNowPlayingText, and as a last resort from the station
                // name. For example, a service showing "Song" for a remote item shares the
                // listening_to text for "Song", a space and the uri.
                if (audioService != null && audioService.hasTrack() == true)
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote() == true)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0)
                {
                    String stationName = DisplayNames.getStationName(this, stationId);
                    shareText = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
            }
            break;
        }

        if (result == false)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and playback snapshot are saved each time the screen leaves the
        // foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // The saved scroll offset is kept through the refill, so a restored dialog opens where
            // it was left.
            int scrollY = trackInfoScrollY;
            if (showingTrackInfo == true)
            {
                updateTrackInfoBox();
            }
            trackInfoScrollY = scrollY;
        }
        else if (id == 3)
        {
            // For a live stream, metadata is fetched from its uri unless isNewHtml says it was
            // already seen, in which case empty metadata is shown at once. An asset is opened
            // under the playlist's folder when one is set, so folder "music" and uri "a.mp3" give
            // "music/a.mp3". Any other item is read from its uri, and each task reports back
            // through its listener.
            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream() == true)
                {
                    if (isNewHtml(pendingItem.uri) == true)
                    {
                        AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, item);
                        currentTask = new StreamMetadataTask(callback);
                        currentTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoDialogListener callback = new TrackInfoDialogListener(this, item);

                    if (item.isAsset() == true)
                    {
                        currentTask = new AssetMetadataTask(callback);

                        try
                        {
                            String filePath = item.uri;
                            if (playlist != null && playlist.folder != null && playlist.folder.equals("") == false)
                            {
                                filePath = playlist.folder + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            currentTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup is dropped and a
                            // TrackInfoRunnable for the item is posted instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        currentTask = new FileMetadataTask(callback);
                        currentTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (uiHandler != null)
            {
                // Without a pending item no lookup starts and a failure toast is posted.
                uiHandler.post(new MetadataFailureToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current shuffle and repeat modes. Any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match handleStoragePermission, and the stored track index is used.
        // A denied or empty result starts nothing, and other codes go to the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the answer, including for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning to a stopped screen with an expandable playlist, ads are refreshed first.
        // If the manager last expanded the playlist it is expanded again; if the manager last
        // saved it, the file is reloaded, accepting one up to 24 hours old.
        if (playlistExpandable == true)
        {
            AdManager.refreshAds();
            PlaylistStatus status = Audio452027_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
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
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change; onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while its lookup is running, which is what lets onCreate restart
        // it.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog. When the dialog is closed the key is not
        // written and onCreate restores 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound with BIND_AUTO_CREATE, which creates them if needed. The player
        // binding carries the START action and player type 0.
        if (serviceBound == false && serviceStarted == false)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.selvevo.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.selvevo.mp3.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered once per visible period; onStop unregisters
        // them and sets the fields back to null.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selvevo.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvevo.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the player area even before the service connects, showing the no-track state.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable == true && Audio452027_PlaylistManager.isSaving(this) == false)
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together and both flags cleared, so the next onStart binds
        // again.
        if (serviceBound == true || serviceStarted == true)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cached views are dropped so they are looked up again after a restart, and refresh
        // progress is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    //
    // Intentionally does not call the superclass implementation
    //
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background pass that brings each track's cache entry in line with storage and the player. It
     * runs on a worker thread and reads the activity's fields directly, so activity must be set
     * before execute. It returns whether any entry changed, and onPostExecute redraws the list
     * when one did.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio452027 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistWasChanged = false;
            AudioCacheService cacheManager;

            // Nothing is done until both a playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable() == true;
                boolean networkAvailable = NetworkState.isNetworkAvailable();
                AudioItem currentItem;

                if (activity.audioService != null)
                {
                    boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    String uri;

                    if (isPlaylistCurrent == true)
                    {
                        // When the service plays another playlist, an empty item stands in for the
                        // current track, so no row counts as current.
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    // The loop stops as soon as the task is cancelled, as onStop does.
                    for (int index = 0; index < size && isCancelled() == false; ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            CacheItem.CacheState state;
                            boolean playable;

                            if (activity.cacheService.hasItem(uri) == true)
                            {
                                cacheItem = activity.cacheService.getCacheItem(uri);

                                // A saved item stays saved only while storage is available and while
                                // its file still exists. Without storage every saved flag is cleared.
                                if (cacheItem.cached == true)
                                {
                                    playable = storageAvailable && activity.isCachedFile(cacheItem.filename);

                                    if (playable == false)
                                    {
                                        activity.cacheService.setItemSaved(uri, false);
                                        playlistWasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    playable = storageAvailable && activity.isCachedFile(cacheItem.filename);
                                    if (playable == true)
                                    {
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistWasChanged = true;
                                }

                                state = cacheItem.state;

                                // Queued entries are handed to the downloader only while the
                                // network is up and the item can be downloaded.
                                if (networkAvailable == true && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() == true && item.type.isLiveStream() == false)
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (isPlaylistCurrent == false || isCurrentTrack == false)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        playlistWasChanged = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service, while a stopped service leaves its entry as it is.
                            if (isPlaylistCurrent == true && isCurrentTrack == true)
                            {
                                if (activity.audioService.isPlaying() == true)
                                {
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        cacheManager = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheManager = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused() == true)
                                {
                                    cacheManager = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                cacheManager.setItemState(uri, state);
                                playlistWasChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the saved flags are checked. A saved entry whose file
                    // is gone loses the flag, a downloaded one is promoted or reset as above, and
                    // every other entry is skipped.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && isCancelled() == false; ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri) == true)
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached == false)
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    boolean playable = storageAvailable && activity.isCachedFile(cacheItem.filename);

                                    if (playable == true)
                                    {
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    boolean playable = storageAvailable && activity.isCachedFile(cacheItem.filename);

                                    if (playable == true)
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemSaved(uri, false);
                                }

                                playlistWasChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                cacheManager = activity.cacheService;
            }

            return Boolean.valueOf(playlistWasChanged);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean playlistWasChanged = (Boolean)result;

            // Runs on the UI thread; the rows are redrawn only after an uncancelled pass that
            // changed something.
            if (isCancelled() == false && playlistWasChanged == true && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the screen's
     * playlist, keeps the user's shuffle and repeat modes, and is merged with the service's copy
     * and shown. A missing saved playlist triggers an expansion, and an expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentPlaylist = false;

            if ("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // Checked before the playlist is replaced, so it compares the service against the
                // previous list; a service with no playlist counts as current.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true);
                // The modes are read before the replacement, so the loaded list takes the user's
                // current choices rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio452027_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIndicators();
                    // The merged list is saved again right away.
                    savePlaylist();

                    // If the service was on the previous list, it is switched to the new instance.
                    if (isCurrentPlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null)
                    {
                        // A paused track on this list blinks again.
                        if (isPlayingThisPlaylist() == true)
                        {
                            AudioService.PlaybackState audioServiceState = audioService.getPlaybackState();
                            if (audioServiceState == AudioService.PlaybackState.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // With no usable saved playlist, the list is built from the track arrays instead.
                expandPlaylist();
            }
            else if ("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {

            }
            else if ("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                // Same steps as for a loaded list, except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // progress ends here.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio452027_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIndicators();

                    if (isCurrentPlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.selvevo.mp3.Audio452027.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                // The status name is turned back into the enum, and valueOf throws for an unknown
                // name. Only ERROR_EXPANDING needs action.
                String statusString = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                        }
                    break;
                    default:
                    break;
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {

            }
            else if ("com.selvevo.mp3.SetRingtoneService.ERROR".equals(action) == true)
            {

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    };

    /**
     * Applies the playback service's broadcasts to the player area, but only while the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;

            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.selvevo.mp3.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String event = intent.getStringExtra("com.selvevo.mp3.extra.STATE");
                intent.getIntExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                // The state name is turned back into the enum, and an unknown name makes valueOf
                // throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(event);

                switch (playbackState)
                {
                    // Preparing shows the new title and the pause button at once, and rewinds the
                    // bar and the time.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused keeps the position on screen and blinks it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    // Stopped rewinds the display and blanks the title, unless it already reads
                    // no_track.
                    case Stopped:
                    {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            text = "";
                            setTrackTitle(text);
                        }
                    }
                    break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selvevo.mp3.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                // A missing position extra reads as 0. Updates need a seek bar, and onStop clears
                // the cached one.
                int position = intent.getIntExtra("com.selvevo.mp3.extra.SEEK_POSITION", 0);

                if (seekBar != null)
                {
                    seekBar.setProgress(position);
                    String posString = TimeFormat.format(position);
                    setCurrentTimeText(posString);
                }
            }
            else if ("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String message = intent.getStringExtra("com.selvevo.mp3.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and the title is not
                // no_track, the text is blanked, matching the Stopped case, so a late text does
                // not bring a title back. Otherwise the message is shown.
                if (message == null || message.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                {
                    text = "";
                }
                else
                {
                    text = message;
                }

                setTrackTitle(text);
            }
            else if ("com.selvevo.mp3.broadcast.TRACK_CHANGED".equals(action) == true)
            {

            }
            else if ("com.selvevo.mp3.broadcast.ERROR".equals(action) == true)
            {
                // An error message replaces the track title.
                String error = intent.getStringExtra("com.selvevo.mp3.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    };
};

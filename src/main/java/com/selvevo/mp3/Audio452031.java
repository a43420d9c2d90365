/*
 * Shows one audio playlist as a list with transport controls, while playback runs in the bound
 * AudioService and downloads in the bound AudioCacheService. The playlist is built at once from
 * four resource arrays or, when it must be expanded, loaded asynchronously by
 * Audio452031_PlaylistManager and received through its shared playlist and a local broadcast.
 * Whichever of the service connection and the playlist arrives second hands the playlist to the
 * service, so both name the same tracks and modes. Shuffle and repeat modes persist in
 * SharedPreferences, and service broadcasts update the controls only while the service plays this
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
 * Implements the adapter's click and context-menu listeners, so each list row reports back here
 * with its position.
 */
public class Audio452031 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Marks that no ringtone request is pending in pendingRingtoneType. onContextItemSelected also
     * compares the menu item id against it, so a row position of -1 is treated as no row.
     */
    private static final int NO_REQUEST_CODE                        = -1;
    /**
     * Milliseconds between seek-bar refreshes; progressUpdater reposts itself with this delay for
     * as long as the service reports that it is playing.
     */
    private static final int REFRESH_PROGRESS_DELAY                 = 1000;
    /**
     * Ids for the managed dialogs. showDialog builds each one once through onCreateDialog and runs
     * onPrepareDialog before every showing, which is where the info lookup starts.
     */
    private static final int INFO_DIALOG                            = 2;
    private static final int METADATA_DIALOG                        = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending ringtone request.
     */
    private static final int SET_RINGTONE_REQUEST_CODE              = 50;
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the playlist manager as the largest
     * accepted age of the saved playlist.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS               = 24L * 60L * 60L * 1000L;
    /**
     * Key given to each Playlist.Builder here, so built, loaded and expanded playlists carry the
     * same key.
     */
    private static final String PLAYLIST_KEY                        = "Audio452031/playlist_1";
    /**
     * File the playlist manager loads from and saves to. The same name goes with the load, expand
     * and save requests and with the reload intent in download-and-play.
     */
    private static final String PLAYLIST_SAVE_FILENAME              = "Audio452031_playlist.json";
    /**
     * Name of the shared preferences that hold the shuffle and repeat modes as enum constant
     * names. The list position is kept in the activity's own getPreferences file instead.
     */
    private static final String PREFS_KEY                           = "com.selvevo.mp3.AudioActivity";
    private static final String REPEAT_MODE_PREF                    = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF                  = "PLAYLIST_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, its text and scroll offset, the title text and the refresh-action state survive
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY              = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY                   = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY              = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY                = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY                = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY               = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY                 = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY            = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY                 = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY               = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY       = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY             = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY          = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY                     = "StatusText";
    /**
     * Launch-intent extra naming a track index to play once both the playlist and the service are
     * present; -1 means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK               = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION             = "fromNotification";

    private static boolean ready                                    = true;
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper                    = new ActivityHelper();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with R.string.no_track to decide whether to overwrite the title, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * action checks it for null and does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass started when the cache service connects; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, set when onCreateDialog inflates it. updateTrackInfoBox
     * and onSaveInstanceState read its children, and it stays null until the dialog is first
     * built.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown in the track-info dialog. They are kept in fields rather than
     * only in views, so onSaveInstanceState can store them and a recreated dialog shows the same
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. onPrepareDialog reads it to choose the
     * lookup, a lookup that ends clears it, and a non-null value saved in the bundle makes
     * onCreate treat the lookup as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    LoadTask fetchTask;
    /**
     * URI of the last stream whose metadata lookup failed. hasNewHtml returns false for it, so
     * reopening that stream's info shows the title at once without another network lookup.
     * Volatile because a task callback writes it while other threads may read it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the tracks must be expanded by the playlist manager, as Playlist.isExpandable
     * decides from the track types and files arrays. It chooses the load path in onCreate, the
     * save in onStop and the reload in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of setupPlaylistAdapter and onServiceConnected runs with both a
     * playlist and a service present starts track 0; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options-menu refresh item. Its action view is expanded while the manager expands the
     * playlist and collapsed when that ends; it is null while the menu is not built or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when an expansion started before the menu existed, so onCreateOptionsMenu expands the
     * refresh item as soon as it finds it.
     */
    private boolean refreshActionReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. onPrepareDialog refills the box only
     * while it is set, and OK or cancel on the dialog clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station whose display name is shared when no track text can be built; -1 until onCreate
     * takes the default.
     */
    int stationId = -1;
    /**
     * Ringtone request carried across the permission dialog, the system request and the settings
     * screen: a type code 1, 2 or 3 and the row it came from. Every ending path resets the pair to
     * NO_REQUEST_CODE and -1.
     */
    private int pendingRingtoneType = NO_REQUEST_CODE;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast changes its text instead of building a
     * new toast for each message.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. Both start at the same value until applyAccentColor
     * resolves them from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true once the audio service connects; serviceStarting is set when binding
     * is requested. Together they keep onStart from binding twice and tell onStop to unbind, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches read when the context menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Visibility the blinker applies next to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; task callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent; used once and then reset to -1 by whichever path handles
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound in onStart and, when no connection exists yet, in playTrack; unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, then reconciles playlists.
        // When the service already holds a non-empty playlist that isSameAs the local one, the
        // local field adopts the service's object, so both share one current index and state; when
        // the service holds none or an empty one, the local playlist is handed to it. A different
        // non-empty service playlist is left playing untouched. Finally a pending launch track or
        // refresh is played.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // audioService must be set before this call, since refreshPlaybackUi shows live
            // controls only when isPlayingThisPlaylist finds the service.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time display at once,
            // not only after the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        // The adapter is pointed at the adopted object too, so the rows show the
                        // same current track the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                // A launch-intent track takes precedence over a pending refresh; both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons come from getShuffleMode and getRepeatMode, which prefer the stored
            // preferences.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Bound only in onStart, next to the audio service, and unbound with it in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets the cache service's file names, then starts CacheSyncTask. The task reads this
        // activity's playlist and both services, so it is created only after audioCacheService is
        // set.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio452031_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio452031.this;
            cacheSyncTask.execute();
        }

        // Also drops cacheLoader; audioCacheService itself keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    // toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Flips the current-time text between visible and invisible on each call, so two calls
        // make one blink; stopBlinking makes it visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the service's position on the seek bar and in the current-time text, with -1 meaning
     * no position and shown as 0:00. It reposts itself every REFRESH_PROGRESS_DELAY ms only while
     * the service is playing, so it ends by itself on pause or stop, and refreshPlaybackUi
     * schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Artist, album and year are appended in brackets, each
     * only when non-empty. For example, title "Song", artist "A" and year "2001" give "Song (A,
     * 2001)", and album "B" alone gives "Song (B)". Remote items get their URI appended after a
     * space. With no title, the URI alone is used. With neither, the text is empty, without
     * R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The pending pair is stored first because the permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The code 1, 2 or 3 doubles as the
     * permission request code and as the sound type. With the storage permission already granted
     * the service starts at once; otherwise a rationale dialog or the system request comes first.
     */
    private void requestStorageAndSetSound(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog routes both buttons here. Only OK keeps the
                                // pending pair, which the system request still needs; Cancel, any
                                // other button and a dismissal clear it.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = NO_REQUEST_CODE;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is the request code, so the switch
                                        // in onRequestPermissionsResult picks the same sound type.
                                        ActivityCompat.requestPermissions(Audio452031.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = NO_REQUEST_CODE;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = NO_REQUEST_CODE;
                                pendingTrackIndex = -1;
                            }

                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // 1, 2 and 3 are the context-menu group ids for ringtone, notification sound and alarm
        // sound.
        switch (requestCode) {
            case 1:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = NO_REQUEST_CODE;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * accepted age. The answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.selvevo.mp3.Audio452031.PlaylistManager.action.LOAD", null,
                this, Audio452031_PlaylistManager.class);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields for a stream. With metadata, the title becomes the item title, two
     * line separators and the current song, for example "Radio", a blank line, "Song"; an empty
     * song title leaves only the item title. The stream block lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // An identity test: only the very object returned by TrackMetadata.empty() counts as no
        // data.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // A status of 0 shows the offline text; any other value shows online.
            shoutcastInfo = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup by clearing fetchTask and pendingItem at once, so a state save from here on
     * no longer records it. The dialog change is posted through handler to run on the main thread:
     * the progress dialog is removed, the fields filled, the scroll reset to the top and the info
     * dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        fetchTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog refills the box only while the
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Lets the screen follow the device's rotation again once a track-info lookup has ended
    void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // New track info starts at the top of the dialog.
    void updateTrackInfoBox() {
        trackInfoScrollY = 0;
        // Each of artist, album, year, stream info and description shows its heading, divider and
        // text only when its value is non-empty, and hides all three with GONE otherwise; an empty
        // title shows track_has_no_title. Every view is null-checked, so a layout lacking some of
        // them still works. Before the dialog is inflated only the scroll offset is reset.
        if (trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted, so it runs after layout and after onPrepareDialog has
                    // put back the saved offset, since the runnable reads trackInfoScrollY only
                    // when it runs. It is set up only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Only false is passed: the lookup has ended, so onSaveInstanceState no longer saves it for a rerun
    void setIsLoadingTrackInfo(boolean loading) {
        if (!loading) {
            fetchTask = null;
            pendingItem = null;
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactive; SHUFFLE keeps the drawable and
     * tints it with activeColor; any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, which is shuffled only when hasSameOrder reports an order different from the local
     * one or there is no local playlist. The icon, the rows and the stored preference follow; the
     * toast appears only for a non-empty message, and menu choices pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The list is redrawn in the new order, so each row plays the track it shows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The enum name is stored, and loadShufflePref turns it back with valueOf; commit writes
        // it before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint; other modes fall back to the
     * inactive plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the icon and stores the enum
     * name under REPEAT_MODE_PREF, which getRepeatMode reads first from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share confirmHandler, which must tell them apart by the button id;
     * cancelHandler covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener confirmHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler).setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and plays this
     * playlist, so playback of another playlist leaves this screen's play button visible. The
     * views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the stored filename to a full path through the cache service and checks that the
     * file exists; false with no cache service or an empty name. CacheSyncTask calls it off the
     * main thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL or for the stream whose lookup failed last, which onPrepareDialog uses
     * to skip a repeat lookup.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair and offers to open the system screen that lets this package write
     * settings; its result returns to onActivityResult with SET_RINGTONE_REQUEST_CODE. For
     * example, an alarm request on row 4 keeps (3, 4) and, once writing is allowed, continues with
     * requestStorageAndSetSound(3, 4). Cancel and dismissal clear the pair.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = NO_REQUEST_CODE;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvevo.mp3"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                        break;
                    default:
                        pendingRingtoneType = NO_REQUEST_CODE;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = NO_REQUEST_CODE;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Carries the service's position into a freshly loaded or expanded playlist before handing it
     * to the service. In both callers the playlist field already refers to newPlaylist. When the
     * service plays a playlist that is not isSameAs the new one, the method returns without
     * touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshCache();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item there is still the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI. For example, index -1 with a current item
                    // at URI u that sits at position 2 of the new list makes 2 the current index;
                    // an index not valid in the new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    // The same tracks in the same order: the service's track keeps its index.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                // The playback state is copied too, so the new playlist shows the same playing or
                // paused state as the one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means none was given: the active color then comes from the toolbar theme's
     * primary text color, or stays as before when that theme attribute does not resolve. The
     * inactive color is the theme's secondary text color for that active color, or equals the
     * active one. Play, pause, previous, next, the title and both times get the active color; the
     * shuffle and repeat indicators get the inactive one until their mode redraws them.
     */
    protected void applyAccentColor(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for a ringtone, that the device has telephony; each
     * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selvevo.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    protected void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes position the local current index, then, only when the adapter has an item there and
     * the service is present, hands the playlist to the service and sends it the play action with
     * the track index. Going through startService keeps the service started apart from the
     * binding.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // Dropping the cached title view makes refreshPlaybackUi set the title again from the
            // service's now-playing text, since it rewrites the title whenever that view is null.
            trackTitleView = null;
            // Without a connection the same intent is bound, and onServiceConnected refreshes the
            // controls; with one they are refreshed here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    protected void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    protected void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist holding only the key, load mode, modes and owner class, publishes it as
     * the manager's shared playlist before starting the service, and sends EXPAND with the ids of
     * the four track arrays. The expanded playlist comes back with a PLAYLIST_EXPANDED broadcast
     * and is read through getSharedPlaylist; SAVE_AFTER_EXPANDING asks the manager to write it to
     * the file. The refresh item shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvevo.mp3.Audio452031.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio452031_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio452031_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452031_track_files);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452031_track_titles);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio452031_track_descriptions);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452031_track_types);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. With a playlist and a service present it plays a pending launch track or,
     * when refreshPending is set, track 0, in each case only when the service is stopped or paused
     * on another playlist.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452031));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is started, or when it is paused on a different playlist.
                // The && binds tighter than ||, so the isSameAs test applies only to the paused
                // case.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a launch request is used at most once.
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Private preferences file shared by every instance of this activity under PREFS_KEY.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first, then the local playlist, the service and OFF. The stored
     * value goes through valueOf, so the key must hold a RepeatMode constant name, as written by
     * setRepeatMode; with nothing stored the default "OFF" is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL; the stored name must be a ShuffleMode
     * constant, as written by setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the call returns
     * NO_POSITION; the playlist's state and current index are saved alongside. Called from onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar, finding it again if onStop dropped it, and the current-time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The gate for live updates: true only when both the service and a local playlist exist and
     * the service's playlist isSameAs the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a TelephonyManager the device is taken to have telephony; PHONE_TYPE_NONE means no
     * phone radio, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Sound files are set only while external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the wish in
     * refreshActionReady for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshActionReady = startWhenReady;
    }

    /**
     * Collapses the refresh item if present and forgets any deferred expansion.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionReady = false;
    }

    /**
     * The seek bar is found again on every call, since onStop drops it. With the service on this
     * playlist the bar is enabled, sized and positioned from the service, the times and title
     * filled, the updater scheduled while playing, and a listener installed that seeks on user
     * drags. Otherwise the bar is disabled, both times reset to 0:00, the title set to no_track,
     * blinking stopped and the rows redrawn. A layout without a seek bar changes nothing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when it has not been shown yet or reads no_track,
                    // so newer text from a NOW_PLAYING_TEXT_CHANGED broadcast is not replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    String timeFormatted;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeFormatted = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timeFormatted = "0:00";
                    }
                    setCurrentTime(timeFormatted);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_PROGRESS_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; a drag always updates the time text but seeks
                        // only while the service still plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's shared playlist, then asks the manager to
     * write it to the save file; the PLAYLIST_SAVED broadcast that follows triggers no action in
     * the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvevo.mp3.Audio452031.PlaylistManager.action.SAVE", null, this,
                Audio452031_PlaylistManager.class);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        Audio452031_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Restores visibility, since the blinker may stop while the time text is hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
     * download and play, 12 download, 13 cancel, 19 delete, 18 reset position. Nothing is added
     * for an invalid row, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item, with its title as the header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries: download and play, download, cancel and delete for a downloadable
            // track; reset the saved position where its handler acts (the playing track, or any
            // track while the cache service is bound).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            if (audioService != null && (audioCacheService != null
                    || playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with writing now allowed the pending request goes on to
     * the storage step, otherwise it is dropped. Other request codes only go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both halves of the pair must still be set; a cleared request is not resumed.
                if (pendingRingtoneType != NO_REQUEST_CODE && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = NO_REQUEST_CODE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts its current track, or track 0
     * without a playlist. Previous and next move the service when it plays this playlist;
     * otherwise they only move the local current index and redraw the rows. Shuffle toggles from
     * the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built, and the group id picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != NO_REQUEST_CODE) {
            int groupId = item.getGroupId();
            // pendingItem is set before showDialog because onPrepareDialog, run by showDialog,
            // reads it to start the lookup.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(METADATA_DIALOG);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Sound requests run as a chain: the write-settings screen when needed, then the
                // storage permission, then SetRingtoneService.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = describeTrack(audioItem);
                                // An item with neither title nor URI yields empty text, so the
                                // station name is shared instead.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            DisplayNames.getStationName(this, stationId));
                                }
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                sendIntent.setType("text/plain");
                                shareIntent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: a PLAY intent for AudioService carries the row, player type,
                // playlist id, manager prefix, title and a pending intent that reloads the saved
                // playlist. It is wrapped in a PendingIntent with a fresh request code from
                // RequestCodes.next(), since PendingIntents that differ only in extras count as
                // the same one. The cache service fires it after the download, reached directly
                // when bound or through a DOWNLOAD intent otherwise.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.selvevo.mp3.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", position);
                            intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.selvevo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio452031_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.selvevo.mp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio452031_PlaylistManager.buildLoadIntent(this, PLAYLIST_SAVE_FILENAME);
                            intent.putExtra("com.selvevo.mp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheDownloadIntent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", audioItem.uri);
                                    cacheDownloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", true);
                                    cacheDownloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheDownloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: through the bound cache service, or a DOWNLOAD intent with
                // AUTOPLAY false when it is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheDownloadIntent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
                                startService(cacheDownloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 play the row; 16 pauses and 17 stops, each only when the row is
                // the current track of the playlist the service plays.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the service's current track of this playlist the playback seeks to 0 and
                    // any saved cache progress is zeroed; for other rows only the saved progress
                    // is zeroed, which needs the bound cache service. The rows are redrawn when
                    // anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete goes to the bound cache service directly, or through a DELETE intent
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheDeleteIntent = new Intent("com.selvevo.mp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", audioItem.uri);
                                startService(cacheDeleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when its checks stopped it from acting.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views before any playlist work: the controls stub, click listeners and the list.
     * It then restores the saved dialog and menu state, reads the launch track and gets the
     * playlist. With the manager idle, an expandable playlist is requested from the saved file and
     * a plain one is built from the four arrays at once; with the manager busy, its coming
     * broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452031_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = DisplayNames.getDefaultStationId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup that was running counts like an open dialog for the load age below.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        refreshPending = false;
        if (!Audio452031_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio452031_track_types, R.array.Audio452031_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 instead of one day is passed while the info dialog is open or its lookup
                // pending.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = PLAYLIST_KEY;
                builder = builder.withResources(this,
                        R.array.Audio452031_track_files,
                        R.array.Audio452031_track_titles,
                        R.array.Audio452031_track_descriptions,
                        R.array.Audio452031_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandability is worked out here, since no bundle holds it;
            // needRefreshAction gets the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio452031_track_types, R.array.Audio452031_track_files);
            }
            // Shows progress at once for an expansion already running.
            if (Audio452031_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies one.
        applyAccentColor(-1);
    }

    /**
     * INFO_DIALOG inflates the info layout and keeps its root in trackInfoView; OK or cancel
     * clears showingTrackInfo, so a recreated activity does not reopen it. METADATA_DIALOG is an
     * indeterminate progress dialog whose cancel stops the running task and removes the dialog, so
     * the next showing builds a new one; with no running task, cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case METADATA_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share becomes an always-shown action with an icon, or is removed. The refresh item stays
     * only when needRefreshAction is set, and its progress shows at once when an expansion began
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The task is cancelled and the references dropped, so late callbacks find no lookup and no
     * service.
     */
    @Override
    public void onDestroy() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then expands the playlist again. The repeat items act
     * only with a playlist and otherwise go on to the base class; the shuffle items change the
     * mode but return false, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track when it is valid, otherwise explains with a toast.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text is the service's now-playing text, unless empty or no_track, plus the
                // URI of a remote item; with no service track, describeTrack of the local current
                // track; and the station name when both give nothing. For example, now-playing
                // "Song" on a remote item gives the listening_to text for "Song", a space and the
                // item's URI.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DisplayNames.getStationName(this, stationId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG) {
            // The saved scroll offset is kept through the refill, so a restored dialog opens where it
            // was left.
            int scrollY = trackInfoScrollY;
            if (showingTrackInfo) {
                updateTrackInfoBox();
            }
            trackInfoScrollY = scrollY;
        } else if (id == METADATA_DIALOG) {
            // For a live stream a network lookup starts unless this URI failed last time, in which
            // case the title shows at once. Files and assets have their tags read instead. Without
            // an item the progress dialog is removed and an error toast shown.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        LoadTask.Callback callback = new LoadTask.Callback() {

                            @Override
                            public void onSuccess(Object result) {
                                // Any result that is not TrackMetadata shows as no data.
                                showTrackInfo(item, result instanceof TrackMetadata
                                        ? (TrackMetadata) result : TrackMetadata.empty());
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // Recorded before showing, so reopening info for this stream skips
                                // the lookup.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackMetadata.empty());
                            }

                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        fetchTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // For files and assets the callback shows the item's own title and description
                // with the artist, album and year tags read from the file.
                pendingItem = item;
                LoadTask.Callback callback = new LoadTask.Callback() {

                    @Override
                    public void onSuccess(Object result) {
                        fetchTask = null;
                        pendingItem = null;
                        final TrackInfo tags = result instanceof TrackInfo ? (TrackInfo) result : new TrackInfo();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(METADATA_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    // The info box is filled before the dialog is shown again, so
                                    // it shows this track's values.
                                    updateTrackInfoBox();
                                    showingTrackInfo = true;
                                    showDialog(INFO_DIALOG);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Tags that cannot be read leave the title and description to show.
                        onSuccess(null);
                    }

                };
                // Assets are opened by name inside the playlist folder when it is non-empty:
                // folder "music" and file "a.mp3" open "music/a.mp3". A failed open clears the
                // lookup and shows an error instead of the dialog.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    fetchTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullFilename = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        fetchTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(METADATA_DIALOG);
                                    Toast.makeText(Audio452031.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item's tags are read from its URI string.
                FileMetadataTask task = new FileMetadataTask(callback);
                fetchTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(METADATA_DIALOG);
                        Toast.makeText(Audio452031.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuGroup != null) {
            SubMenu subMenu = shuffleMenuGroup.getSubMenu();
            if (subMenu != null) {
                MenuItem currentShuffleModeMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentShuffleModeMenuItem != null) {
                    currentShuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuGroup = menu.findItem(R.id.repeat_mode);
        if (repeatMenuGroup != null) {
            SubMenu subMenu = repeatMenuGroup.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentRepeatModeMenuItem = subMenu.findItem(menuId);
                if (currentRepeatModeMenuItem != null) {
                    currentRepeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 start SetRingtoneService for the kept row with the matching sound type when
     * the first result is a grant; a denial or an empty result, as when the request is
     * interrupted, starts nothing. The pending pair is cleared on every path, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = NO_REQUEST_CODE;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: on return, an EXPANDED status expands again, and a SAVED
     * status asks for the file again with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio452031_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The live scroll offset is read from the dialog only while it is showing; otherwise no offset
     * is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services once, guarded by serviceBound and serviceStarting, with BIND_AUTO_CREATE
     * so they are created if not running. Each local receiver is registered only if not already
     * held. The controls are refreshed last, which shows the stopped state until the service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.selvevo.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so both are unbound together in onStop.
            bindService(new Intent("com.selvevo.mp3.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvevo.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvevo.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvevo.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvevo.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvevo.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache pass, unbinds both services and unregisters the receivers, so no service callback or
     * broadcast reaches the screen while stopped. The cached title view and seek bar are dropped
     * and looked up again on the next start, and the refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio452031_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * A toolbar color of -1 leaves the controls background as it is; the accent is applied either
     * way, with -1 meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyAccentColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvevo.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvevo.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's shared playlist, apply the stored modes, carry over
     * the service's position and redraw the rows and icons. The playlist goes to the service only
     * when one is bound and holds no playlist or the same one, so playback of another playlist is
     * not replaced. LOADED also asks the manager to save and refreshes the controls; NOT_LOADED
     * starts an expansion; EXPANDED and an ERROR_EXPANDING error end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio452031_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is copied into the playlist before the adapter shows
                    // it or plays from it.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio452031_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenuItem();
                return;
            }
            if (!"com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvevo.mp3.Audio452031.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, since valueOf
                    // throws for any other.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored unless the service plays this playlist. A state change sets
         * the buttons, title, blinking and position for Preparing, Stopped, Playing and Paused,
         * then redraws the rows; the state name must be a PlaybackState constant. Position changes
         * move the bar and time, now-playing text updates the title with no_track for empty text,
         * and an ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selvevo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selvevo.mp3.extra.STATE");
                intent.getIntExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Going through refreshPlaybackUi also restarts the progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selvevo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selvevo.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.selvevo.mp3.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While the service is stopped and the title is not no_track, the new text is
                    // replaced by an empty title.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.selvevo.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvevo.mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvevo.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reaches the playlist and both services through it.
         */
        Audio452031 activity;

        /**
         * Runs off the main thread over the activity's playlist and both services. For each item
         * the cache knows, a cached entry whose file is missing, or whose storage is unavailable,
         * is unmarked, and a DOWNLOADED one is marked saved when its file exists or reset to NONE.
         * With the audio service present, QUEUED downloadable items are restarted while the
         * network is up, PLAYING or STREAMING marks on other items become STOPPED, and the current
         * item gets STREAMING, PLAYING or PAUSED. Returns whether anything was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isNetworkAvailable();
                if (activity.audioService != null) {
                    // Cache states of the current item are set only when the service plays this
                    // same playlist.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

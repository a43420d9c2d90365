/*
 * Runs an audio playlist screen that binds a playback service and a cache service, keeps a
 * playlist in step with them, and mirrors playback in a seek bar, play and pause buttons, a title
 * line and a list. onStart binds both services and registers local broadcast receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters them. The connection callbacks fill
 * playerService and cacheService in between. The playlist is either built from resource arrays in
 * onCreate or delivered by a playlist manager service, whose broadcasts replace it and hand it to
 * the player. Context-menu actions share tracks, show track info, manage downloads or set system
 * sounds after a settings and permission chain.
 */
package com.selvevo.mp3;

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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so row taps and row context menus come back to onItemClick and
 * onCreateContextMenu with the row's index.
 */
public class Audio452019 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized;
    /**
     * Shared by all instances; its one use here is in isParentReachable, which asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper;
    private int toolbarColor;
    /**
     * Last text written to the title line. It is kept even when the view is missing, so
     * onSaveInstanceState can store it. refreshPlayerControls and the broadcast handlers compare
     * it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Uses are guarded by a
     * null check, or by isCurrentPlaylistPlaying, which includes one, because clicks and
     * broadcasts can arrive before the binding connects.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. While it is null, the download and delete menu actions
     * start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task started by each cache connection; onStop cancels it, and a cancelled task skips
     * its redraw in onPostExecute.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog, inflated when dialog 2 is first created. updateTrackInfoBox
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text; new info resets it to 0, while a recreated activity
     * takes it from the bundle.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog's sections. A null or empty value hides that section, and all
     * six are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is running or about to start in onPrepareDialog(3). It is saved as
     * GettingTrackInfo, and a restored value makes onCreate load an expandable playlist with a max
     * age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background lookup for the track-info dialog; cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    LoadTask infoTask;
    /**
     * Stream URI compared in isNewHtml: a live item whose URI equals it skips the metadata fetch
     * and shows empty stream info instead. Here it is only read from and written to the instance
     * bundle. It is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * routes loading, saving on stop and reloading on restart through that service.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the player service are present.
     * onServiceConnected and refreshPlaylistView each consume it when they find both.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity retains state across a configuration change, and cleared in onPause.
     */
    private boolean lastRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it later. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be open. It is set before showDialog(2) so
     * onPrepareDialog fills the box, cleared by OK or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. After onServiceConnected adopts the service's matching playlist,
     * or a broadcast hands this one to the service, both references can point at one object, so
     * index and mode changes through either are shared.
     */
    private Playlist playlist;
    private AudioCacheManager pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks DisplayNames for the default. It is used only for the fallback share
     * text that names the station.
     */
    int stationId;
    /**
     * Sound-setting request kept across the permission dialog, the system write-settings screen
     * and the runtime permission request. Codes 1, 2 and 3 select ringtone, notification and
     * alarm, and -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces the starting value with
     * colors from the toolbar theme or from the toolbar swatch.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested is set when a bind call
     * goes out. Together they keep onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Menu switches, all true in the initializer. They gate the context-menu sound and share
     * entries, the matching handlers, and the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility phase of the blinking elapsed-time text; the blinker flips it on every tick.
     */
    private boolean timeBlinkOn;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog post their UI work through it.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation;
    /**
     * Row index from the launching intent's AutoPlayTrack extra. -1 means none, and the value goes
     * back to -1 once it has been used.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController timeBlinker;
    /**
     * Posted on the seek bar to move it and the elapsed time forward once a second while playing.
     */
    private Runnable progressUpdater;

    static {
        initialized = true;
        helper = new AndromoActivity.ActivityHelper();
    }

    {
        // Starting state for every instance, set before onCreate runs. -1 marks "none" for the
        // station, the request code, the track index, the rotation and the auto-play row.
        stationId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        timeBlinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Reconciles the screen with the player service when binding succeeds: it refreshes the
        // controls, resumes the pause blink, shares or supplies a playlist, and starts any pending
        // track. The same callback runs after playTrackAt binds again.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries the service only through serviceReference, so playerService can
                // still be null after this cast; every use below checks for null before calling
                // into it.
                playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                refreshPlayerControls();
                // A session already paused on this playlist starts blinking its elapsed time as
                // soon as the screen connects.
                if (playerService != null && isCurrentPlaylistPlaying()
                        && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                if (playlist != null && playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-empty service playlist that isSameAs ours replaces our object, so
                        // both hold one instance and the adapter shows the service's order and
                        // index. A non-empty service playlist that is not the same is left alone,
                        // and ours stays unshared.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex is reset and resume-on-load is cleared whenever the
                            // service playlist is set or adopted here, so a pending start and resume
                            // state from an earlier playlist do not carry over.
                            playerService.startIndex = 0;
                            playerService.setResumeOnLoad(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // With no tracks in the service, our playlist is handed over, so the play,
                        // previous and next commands have a list to act on.
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                        playerService.setResumeOnLoad(false);
                    }
                    // An auto-play row from the intent takes priority over pendingRefresh. Both
                    // are cleared here, so refreshPlaylistView does not start a track a second
                    // time. When playlist is still null at this point, both stay pending for
                    // refreshPlaylistView.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
                // The shuffle and repeat icons follow the saved modes.
                updateModeIcons();
            }

            // Clearing serviceBound makes the next playTrackAt call bind again.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Each cache connection starts a fresh CacheSyncTask. The activity is handed to the task
        // through a field before execute, because doInBackground reads the playlist and both
        // services from it.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Audio452019_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio452019.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingCacheRequest = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        timeBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick toggles visibility. Starting from timeBlinkOn false, the first tick
                // hides the text and the second shows it again. Ticks do nothing until the time
                // view has been looked up.
                if (currentTimeView != null) {
                    int visibility;
                    if (timeBlinkOn) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Does nothing without a service or a seek bar. It re-posts itself every 1000 ms
                // only while the service reports playing, so a pause or stop ends the chain after
                // one more update. A position of -1 shows 0:00.
                if (playerService != null) {
                    if (seekBar != null) {
                        int position = playerService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (playerService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Worked example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A stream item also gets a space and its URI appended. With no
     * title, only the URI is used. A null item, or an item with neither title nor URI, gives an
     * empty string, without the listening_to template.
     */
    private String buildListeningText(AudioItem item) {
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
                // Three layouts: artist first with album and year after commas, album first with
                // the year, or the year alone. Example: no artist, album "B" and year "2001" give
                // "Song (B, 2001)".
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
                // A remote item gets its URI after a space, so title "Song" with URI U gives "Song
                // U"; any other item keeps only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text is returned unformatted so callers can substitute the station name; non-empty
        // text is formatted into the listening_to string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs the sound-setting request once storage write permission is held. It stores the request
     * pair first, because the rationale dialog and the runtime request both finish later, in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the permission, storage access must still be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale should be shown, the explanation dialog
            // comes before the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only OK keeps the pending pair alive, because
                                // onRequestPermissionsResult needs pendingTrackIndex later.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio452019.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Otherwise the permission is requested at once, and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission already held: request code 1, 2 or 3 sets the track as ringtone, notification
        // or alarm right away, and the pending pair is cleared afterwards.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast: the receiver adopts a loaded playlist and otherwise expands one from resources.
     * onCreate and onRestart pass 86,400,000 ms (24 hours), and onCreate passes 0 while track info
     * is shown or being restored.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.selvevo.mp3.Audio452019.PlaylistManager.action.LOAD", null, this,
                Audio452019_PlaylistManager.class);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452019_playlist.json");
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream item. Null metadata, or the object
     * TrackMetadata.empty() returns (compared by reference), leaves the item title alone and the
     * stream section empty. Otherwise the song title goes below the item title after a blank line:
     * "Radio" and "Tune" give Radio, two line separators, then Tune. The stream text lists status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared
     * so their sections hide.
     */
    private void fillShoutcastInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Finishes a stream info lookup. The lookup state is cleared at once and the dialog work is
     * posted to the handler. There the progress dialog is removed, the fields are filled, and
     * showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the box only
     * when that flag is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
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
        if (trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section below has a heading, a divider line and a text view. A non-empty value
            // makes all three visible and sets the text; a null or empty value sets all three
            // GONE, so the dialog leaves no gap. A view that is missing from the layout is simply
            // skipped.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The stored offset is restored through a post on the scroll view, and only
                    // when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    // Only false is passed: the lookup has ended, so onSaveInstanceState no longer saves it for a rerun
    void setIsLoadingTrackInfo(boolean loading) {
        if (!loading) {
            infoTask = null;
            pendingItem = null;
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active color. SEQUENTIAL and any other
     * value put back the shuffle drawable and tint it with the inactive color.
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
     * Applies a shuffle mode to our playlist, then to the service's, then updates the icon, the
     * list, the preferences and an optional toast. Choosing SHUFFLE reshuffles our playlist
     * immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from ours. When
            // both references hold one object, the shuffle above has already reordered it, so
            // hasSameOrder is true and it is not shuffled twice; two separate playlists are
            // shuffled independently.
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
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored under PLAYLIST_MODE and read back with valueOf. commit
                // writes synchronously, so a read right after sees the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
     * tint, and OFF ends with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to our playlist, redraws the icon, stores the name
     * under REPEAT_MODE, and shows the message when it is non-empty. The options menu passes null,
     * so its choices show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener receives both buttons, and the caller tells them apart by the "which"
     * value.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service plays this screen's playlist; when it plays
        // another list, play is shown. Each button is cached after it is first found.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // Exactly one of the two buttons is visible and takes up space.
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URI other than lastBadHtml. onPrepareDialog fetches stream metadata only
     * when this holds.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues with the storage
     * permission step. Cancel or dismissal drops the pending pair.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selvevo.mp3"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded playlist. A service with no playlist simply
        // receives the loaded one.
        if (playerService != null && loaded != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshCache();
                // Both callers pass the playlist field itself, so playlist and loaded are one
                // object here. A service playlist that matches it copies its index. One that
                // neither matches nor isSameAs it makes this method return before any hand-over,
                // so the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept when it is valid and still names the item
                    // the service is playing. Otherwise the playing item is looked up in the
                    // loaded list, first as an item, then by URI, giving -1 when there is none.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the loaded playlist's own current index untouched.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                } else {
                    // The same tracks in the same order: the service's track keeps its index.
                    loaded.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                // The loaded playlist takes over the service's playback state before it replaces
                // the service's playlist.
                loaded.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(loaded);
            playerService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one instead of queuing another toast. Null or empty messages are ignored.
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
     * A color of -1 means the toolbar theme's primary text color is used; if the theme attribute
     * is missing, activeColor keeps its value. The inactive color is the theme's secondary text
     * color derived from the active one, or the active color when there is no toolbar theme. Play,
     * pause, previous, next, the title and both times get the active tint, while shuffle and
     * repeat get the inactive tint until their update methods recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * soundType is a RingtoneManager type: ringtone, notification or alarm. Live items cannot be set.
     * Ringtones are refused on devices without telephony. The actual work is done by
     * SetRingtoneService, and this activity only shows a toast for refusals.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist gives no item, and the request ends with the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service gets the item, the playlist folder and the sound type.
                    // Its RINGTONE_SET and ERROR broadcasts are delivered to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selvevo.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time views are looked up on first use and cached; setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The index is set on our playlist first. Then, when the adapter
     * has an item at that index and the service is known, the playlist is pushed to the service
     * and a play command carries the index. Nulling trackTitleView makes refreshPlayerControls
     * replace the title with the service's now-playing text. Without a live binding, the same
     * intent is used to bind, and onServiceConnected refreshes the controls instead.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setResumeOnLoad(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone, notification and alarm types to their display names and throws
     * IllegalArgumentException for any other value. Every caller here passes one of those three
     * types.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * statusText is updated even when the view is missing, so the next save still records the
     * text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A fresh playlist
     * with the saved modes is registered with the manager first. The intent names the arrays and
     * the JSON file and asks for a save after expanding. The refresh spinner then runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until the activity stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvevo.mp3.Audio452019.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio452019_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Audio452019/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio452019_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452019_track_files);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452019_track_titles);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio452019_track_descriptions);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452019_track_types);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452019_playlist.json");
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter once with this activity as both
     * listeners, restores the saved scroll position, then handles a pending start. An auto-play
     * row, or track 0 for pendingRefresh, plays only when the service is stopped, or paused on a
     * different playlist. For example, with the service paused on this same playlist the request
     * is dropped and the paused track stays. Both requests are cleared once a playlist and a
     * service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio452019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes. It is separate from getPreferences, which
     * holds this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.selvevo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks apply only when the preferences object is null. The shuffle getter below follows
     * the same order, ending with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name. A stored string that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException, and the shuffle reader below behaves the same way.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists, it also stores the playback state name and the current index. onPause and the
     * refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Rewinds the bar and the elapsed time to 0:00; the Stopped broadcast uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service's playlist isSameAs ours, whatever the playback state. The controls
     * and the broadcast receiver use it to tell whether the service is working on this screen's
     * list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Below API level M, writing system settings needs no separate grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshSpinning, so onCreateOptionsMenu expands the view later.
     */
    private void showRefreshAction() {
        boolean spinWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinWhenReady = false;
        } else {
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. With the service on this
     * playlist and a track loaded, it sets max, position, times and title, posts the progress
     * updater while playing, and installs a change listener. With no track, the bar is zeroed but
     * stays enabled. Without the service on this playlist, everything resets to 0:00 and no_track,
     * the blink stops, and the list redraws.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is overwritten only when the view was cleared, nothing has been
                    // shown yet, or it still reads no_track. Otherwise a text set by a broadcast,
                    // such as an error message, is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = playerService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // setProgress calls from the updater and from broadcasts arrive with
                        // fromUser false, so they do not loop back into seekTo.
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers our playlist with the manager and asks it to write the JSON file. The
     * PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.selvevo.mp3.Audio452019.PlaylistManager.action.SAVE", null, this,
                Audio452019_PlaylistManager.class);
        intent.putExtra("com.selvevo.mp3.PlaylistManager.extra.FILENAME", "Audio452019_playlist.json");
        Audio452019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    /**
     * Stops the blinker and forces the time visible, so a stop in the middle of a blink does not
     * leave it hidden. Nothing happens before the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a row with no position, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The list index is used as the menu item id, so onContextItemSelected can find the track
     * again. Group ids select the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share; for a downloadable track 11 download and play, 12 download, 13 cancel, 19 delete the
     * download; 18 reset the saved position where its handler acts (the playing track, or any track
     * while the cache service is bound). Items with a null entry still get the sound and share
     * entries under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, which matches the
            // refusal in setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            if (playerService != null && (cacheService != null
                    || playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452019_activity_title);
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
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen, request code 50. The result code is not used: the grant
     * is checked again, and the chain continues with the storage permission when a request is
     * pending. A missing grant drops the pending pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes our playlist to the service and starts at its current index, or at 0
            // with no playlist. The service's playlist is replaced even if it held another one.
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only our index moves and the list redraws to show it, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, confirming each change with a
                // toast.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with its own toast at
                // each step.
                switch (getRepeatModeOrDefault()) {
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
        }
    }

    /**
     * Menu item ids are list indices set by onCreateContextMenu; an id of -1 goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows progress dialog 3; onPrepareDialog then
        // starts the lookup for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries need the system write-settings grant first and the storage permission
            // after it. requestWriteSettingsAndSet and requestStoragePermissionAndSet carry
            // request code 1, 2 or 3 through that chain.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            // An item whose share text comes out empty is shared as listening to
                            // the station's name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, DisplayNames.getStationName(this, stationId))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise resolve to one
                        // existing PendingIntent that carries its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        // The play intent carries the track index, the playlist id, the manager
                        // prefix, the title and a pending load intent for the playlist file. The
                        // cache service receives it with the download request, by a direct call
                        // when bound or through a DOWNLOAD intent with AUTOPLAY true.
                        Intent playIntent = new Intent("com.selvevo.mp3.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.selvevo.mp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio452019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvevo.mp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio452019_PlaylistManager.buildLoadIntent(this,
                                "Audio452019_playlist.json");
                        playIntent.putExtra("com.selvevo.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Download-only uses the same two routes, with AUTOPLAY false and no play
                        // intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.selvevo.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.selvevo.mp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is the service's current track in this
                // playlist. startIndex and resume-on-load are cleared before the command is sent.
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.startIndex = 0;
                    playerService.setResumeOnLoad(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case 17:
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.startIndex = 0;
                    playerService.setResumeOnLoad(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            case 18:
                // For the playing row, the service seeks to 0 and the cached progress is reset as
                // well. For any other row, only a bound cache service can reset it. The list
                // redraws after either reset.
                if (playerService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.startIndex = 0;
                        playerService.setResumeOnLoad(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deletion goes straight to the bound cache service, or through a DELETE
                        // intent when the service is unbound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.selvevo.mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selvevo.mp3.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452019_activity_title);
        // The controls are inflated into the stub. An inflated id of View.NO_ID keeps each
        // child's own id, so the findViewById calls below still find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list has a fixed size and a linear layout manager, kept in layoutManager for saving
        // and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = DisplayNames.getDefaultStationId(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState. A pending
        // lookup item also counts as restoring track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to start once both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its file, with max age 0 while track info is shown or restored and 24 hours
        // otherwise. A plain playlist is built from the resource arrays and shown at once. When
        // the manager is busy, its later broadcast delivers the playlist: a fresh start still
        // works out whether the playlist is expandable, and the spinner shows while it expands.
        if (!Audio452019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452019_track_types,
                    R.array.Audio452019_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Audio452019/playlist_5";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio452019_track_files,
                        R.array.Audio452019_track_titles,
                        R.array.Audio452019_track_descriptions,
                        R.array.Audio452019_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio452019_track_types, R.array.Audio452019_track_files);
            }
            if (Audio452019_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info box around trackInfoView, whose OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling dialog 3 while a
     * lookup runs cancels the lookup and removes the dialog, so the next showDialog(3) creates it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either shown as an action or removed. The refresh item is kept only when
     * needRefreshAction is set; keeping it stores it in refreshMenuItem and starts any spinner
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action only when sharing is enabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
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
     * Cancels a running lookup and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows the no_current_track toast when the
                // current index is not valid.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it in the rebuilt list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices apply only with a playlist; without one, they fall through to the
            // base class.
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
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping no_track, and
                // appends a remote current item's URI: "Tune" with URI U gives
                // listening_to("Tune"), a space, then U. Without a loaded track it uses the
                // playlist's current item, and with nothing at all the station name.
                String text = "";
                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = playerService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, DisplayNames.getStationName(this, stationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle choices report false, so the base class also receives the item after the
            // mode has been set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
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
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        lastRotation = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The saved scroll offset is kept through the refill, so a restored dialog opens where it
            // was left.
            int scrollY = trackInfoScrollY;
            if (showingTrackInfo) {
                updateTrackInfoBox();
            }
            trackInfoScrollY = scrollY;
        } else if (id == 3) {
            // Picks the lookup for pendingItem: stream metadata for a live item with a new URI,
            // empty stream info at once for any other live item, an asset file descriptor for
            // packaged files, and the URI for everything else. Each lookup task is stored in
            // infoTask so cancelling the dialog can stop it.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio452019MetadataListener callback = new Audio452019MetadataListener(this, item);
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(callback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                Audio452019TrackInfoCallback callback = new Audio452019TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Packaged files sit under the playlist folder when one is set, so folder
                        // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A file that cannot be opened clears the lookup state and posts
                        // Audio452019ShowInfoRunnable for the item.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio452019ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask remoteTask = new FileMetadataTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, Audio452019ErrorToastRunnable is posted instead.
            if (handler != null) {
                handler.post(new Audio452019ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes, with OFF as the
     * repeat default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the sound request stored before asking. The track comes from pendingTrackIndex, not
     * from the permission result. A denial or an empty result does nothing, and the pending pair
     * is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for expandable playlists: it refreshes ads, then expands again if the manager's
     * status is EXPANDED, or reloads the file with a 24-hour max age if it is SAVED. Other
     * statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio452019_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view, and stored, only while the dialog is shown; otherwise no TrackInfoScrollY is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each only if this has not already
     * been done, then resets or fills the controls from whatever service reference is current.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache binding shares the player binding's guard, and onStop unbinds both under the
        // same flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selvevo.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.selvevo.mp3.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvevo.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvevo.mp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvevo.mp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views, so onStart and refreshPlayerControls look them up again. The refresh spinner
     * is collapsed last.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio452019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground color is passed to
     * applyThemeColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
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
     * Turns manager broadcasts into playlist changes. LOADED and EXPANDED adopt the manager's
     * current playlist with the saved modes, NOT_LOADED starts an expansion, and an ERROR whose
     * status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist is replaced: the service keeps receiving our
                // playlist only when it is known and has either no playlist or one that isSameAs
                // the old one.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio452019_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is written back at once through the manager. After the
                    // hand-over the controls are refreshed, and a paused session starts blinking.
                    savePlaylistFile();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if (playerService != null && isCurrentPlaylistPlaying()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt from resources.
            if ("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio452019_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // Expansion has ended, so the spinner stops.
                hideRefreshAction();
                return;
            }
            if (!"com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvevo.mp3.Audio452019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selvevo.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    /**
     * Ignores every player broadcast unless the service is working on this screen's playlist, so
     * events from another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.selvevo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selvevo.mp3.extra.STATE");
                intent.getIntExtra("com.selvevo.mp3.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and a zeroed time. Stopped resets the bar and
                // clears any title other than no_track. Playing refreshes all controls, which
                // restarts the progress updater. Paused shows play and starts the blink. The list
                // redraws after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitleText(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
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
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.selvevo.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a text arriving after Stopped leaves
                // the title empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // ERROR puts its message in the title line; TRACK_CHANGED needs no handling here.
            if (!"com.selvevo.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvevo.mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvevo.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist track with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        Audio452019 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. Without a playlist
         * and a bound cache service it changes nothing and returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isNetworkAvailable();
                if (activity.playerService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // For another playlist, a placeholder item stands in for the playing one.
                    AudioItem playingItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A track flagged as cached is unflagged when its file is missing
                                // or storage is unavailable. A DOWNLOADED track not yet flagged is
                                // flagged when its file exists, and reset to NONE when it does
                                // not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filename))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the CacheItem fetched above. A
                                // QUEUED, downloadable, non-live track starts downloading when the
                                // network is up. A PLAYING or STREAMING track that is not the one
                                // the service plays from this playlist is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused; a stopped service leaves the track's
                            // state as it is.
                            if (samePlaylist && isPlayingTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file flags are reconciled, using the
                    // same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // True when any cache state was changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread when the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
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

/*
 * Plays a playlist's tracks one at a time with a single MediaPlayer, driven by action intents sent
 * to onStartCommand and by calls from bound screens. A PLAY naming a playlist it does not hold
 * records the id and start index, fires the caller's load intent and waits; the playlist managers
 * then call onPlaylistLoaded or onPlaylistExpanded, and handOver installs the playlist on the main
 * thread and plays it. playTrack releases any old player and prepares a new one asynchronously,
 * onPrepared starts it, and onCompletion and onError pick the next step. Every state change passes
 * through setState, which mirrors it into the playlist, broadcasts it and keeps the service in the
 * foreground only while Playing.
 */
package com.selvevo.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player every audio screen binds and starts. It plays the tracks of the playlist handed to it
 * with one MediaPlayer, and reports each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Paused is reached only from Playing through
     * ACTION_PAUSE.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.selvevo.mp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selvevo.mp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selvevo.mp3.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.selvevo.mp3.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.selvevo.mp3.audio.action.NEXT";
    /**
     * Channel created in onCreate on API 26 and later, where the playback notification must name
     * one.
     */
    private static final String CHANNEL_ID = "audio_playback";

    // The running service, which the playlist managers reach through the static callbacks
    private static volatile AudioService instance;

    /** The track played when the playlist a PLAY intent waits for is handed over. */
    public int startIndex;
    /**
     * True from a PLAY that names an unheld playlist until handOver installs it; a screen may
     * clear it through setResumeOnLoad so a late load does not start playback.
     */
    private boolean resumeOnLoad;
    /**
     * The id a loaded playlist must carry for handOver to accept it.
     */
    private String loadingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so handOver can reach this instance; onDestroy clears it.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and just returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored, because the player has not started yet.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // previous and advance only move the playlist's index; playTrack then stops the
            // service if that index is not valid.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // Plays TRACK_INDEX (-1: the current track), resuming a paused track, or first loads the named
    // playlist through PLAYLIST_LOAD_INTENT and plays once its manager hands it over.
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.selvevo.mp3.extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra("com.selvevo.mp3.extra.PLAYLIST_ID");
        // Only a first or different playlist triggers a load; a PLAY for the held playlist goes
        // straight to playback below.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            loadingPlaylistId = id;
            startIndex = index;
            resumeOnLoad = true;
            String title = intent.getStringExtra("com.selvevo.mp3.extra.TITLE");
            setNowPlayingText(title != null ? title : "");
            // With no load intent nothing is sent, but the wait still stands until a matching
            // playlist is handed over.
            PendingIntent load = intent.getParcelableExtra("com.selvevo.mp3.extra.PLAYLIST_LOAD_INTENT");
            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                fail();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: an absent TRACK_INDEX gives -1, and if the playlist's current index is also
            // -1 playback starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An identity check: only the very item object that was paused resumes in place; any other
        // index restarts through playTrack.
        if (state == PlaybackState.Paused && playlist.getItem(index) == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is released first, also on the invalid-index path, so at most one player
        // exists.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED goes out before preparation, so screens can show the new item while it is
        // still Preparing.
        broadcast(new Intent("com.selvevo.mp3.broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.title != null ? currentItem.title : "");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null or
                // empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer takes its own reference to the descriptor in setDataSource, so it
                // can be closed right after.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError continues the work later.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starting here rather than in playTrack keeps start from being called on an unprepared
        // player.
        mp.start();
        setState(PlaybackState.Playing);
    }

    // A finished track repeats under ONE_TRACK; otherwise the next one in the playlist's (shuffled)
    // order plays, and after the last one playback stops under OFF and wraps under ALL_TRACKS.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: with 5 tracks under OFF, finishing index 4 stops playback instead of advancing.
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == playlist.size() - 1) {
            stop();
            return;
        }
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // The track cannot be played: playback stops, then the ERROR broadcast comes, so the screens'
    // Stopped handling does not clear the message they show
    private void fail() {
        stop();
        Intent intent = new Intent("com.selvevo.mp3.broadcast.ERROR");
        intent.putExtra("com.selvevo.mp3.extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, nowPlayingText));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; a screen still bound keeps the service alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries its own copy of the state, kept equal here for code that reads
            // it from the playlist.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.selvevo.mp3.broadcast.STATE_CHANGED");
        intent.putExtra("com.selvevo.mp3.extra.STATE", newState.name());
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
            // Foreground with id 1 and the current title; each move to Playing rebuilds the
            // notification, so it shows the latest now-playing text.
            startForeground(1, builder.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name)).setContentText(nowPlayingText)
                    .setOngoing(true).build());
        } else {
            // In every other state the service leaves the foreground and removes the notification.
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.selvevo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.selvevo.mp3.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Cleared so handOver drops playlists that arrive after the service is gone.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    /** Called by the playlist managers on their worker thread once a playlist is read from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers on their worker thread once a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Plays startIndex of the playlist a PLAY intent waits for, unless a screen has since cleared
    // resumeOnLoad
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            // The managers call from a worker thread, so the fields and the player are touched
            // only on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A playlist other than the one last requested, or one arriving after a screen
                    // cleared resumeOnLoad, is ignored.
                    if (service.resumeOnLoad && loaded.id != null && loaded.id.equals(service.loadingPlaylistId)) {
                        service.resumeOnLoad = false;
                        service.playlist = loaded;
                        service.playTrack(service.startIndex);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, the state or resumeOnLoad.
        this.playlist = playlist;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the current track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // The guard matters: while Preparing or Stopped the player is unprepared or null.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // POSITION_CHANGED carries the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = new Intent("com.selvevo.mp3.broadcast.POSITION_CHANGED");
            intent.putExtra("com.selvevo.mp3.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their action intents from these getters, which keeps the action strings
     * private to the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

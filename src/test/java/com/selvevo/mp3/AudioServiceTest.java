/*
 * Exercises AudioService on its own. Setup binds to it the way a screen would, keeps the service
 * instance the binder holds, and listens for its local broadcasts. Each broadcast is recorded as
 * the action's short name followed by any state, text, position or error extras. Each start
 * delivers an intent through the controller's start command and idles the main looper, and
 * assertEvents then compares and clears the recorded events. The media player shadow reports every
 * source as 2000 ms long, so running the looper 2000 ms finishes a track and shows how the repeat
 * mode picks the next one.
 */
package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Binds and starts AudioService as the audio screens do and reads its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Short names of the broadcasts the receiver listens for; the registered actions add the
     * com.selvevo.mp3.broadcast. prefix.
     */
    private static final String[] ACTIONS = {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
            "TRACK_CHANGED", "ERROR"};
    private final List<String> events = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix and appends each present extra in a fixed order. A pause followed
            // by a seek to 500 ms therefore reads as two events, STATE_CHANGED Paused and
            // POSITION_CHANGED 500.
            String action = intent.getAction().substring("com.selvevo.mp3.broadcast.".length());
            for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                Object value = intent.getExtras() != null ? intent.getExtras().get("com.selvevo.mp3.extra." + extra) : null;
                action += value != null ? " " + value : "";
            }
            events.add(action);
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindAsScreen() {
        // Every data source reports a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.selvevo.mp3.broadcast." + action);
        }
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created before binding, and its own binder is registered for that
        // component, so bindService hands back the service's real binder.
        controller = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(null));
        app.bindService(new Intent("com.selvevo.mp3.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder keeps a reference to the service, which the tests then call
                        // directly.
                        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 1);
        // Idling delivers the connection. Clearing the started services afterwards makes
        // getNextStartedService in start return the test's own intent.
        idle();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Each file serves as its own title, description and path, all tracks share one type, and the
     * id is passed as both builder arguments.
     */
    private static Playlist playlist(String id, String type, String... files) {
        return new Playlist.Builder(id, id).addTracks(files, files, files, Collections.nCopies(files.length, type)
                .toArray(new String[0])).build();
    }

    /**
     * The intent goes through startService so the shadow records it, then is taken back and
     * delivered to onStartCommand. The tests pass -1 where no track is chosen.
     */
    private void start(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra("com.selvevo.mp3.extra.TRACK_INDEX", index));
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playsPausesSeeksResumesAndStops() {
        service.setPlaylist(playlist("list", "FILE", "http://localhost/a.mp3", "http://localhost/b.mp3"));
        // Playing index 1 reports the track change and its text, then Preparing and Playing; an
        // http path counts as streaming.
        start(service.getPlayAction(), 1);
        assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED http://localhost/b.mp3", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing");
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertEquals("http://localhost/b.mp3", shadowOf(controller.get()).getLastForegroundNotification()
                .extras.getString("android.text"));

        // Pausing leaves the foreground. A seek while paused is broadcast and kept, so resuming
        // plays on from 500 ms.
        start(service.getPauseAction(), -1);
        service.seekTo(500);
        idle();
        assertEvents("STATE_CHANGED Paused", "POSITION_CHANGED 500");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(500, service.getPosition());

        start(service.getPlayAction(), 1);
        assertEvents("STATE_CHANGED Playing");
        assertEquals(500, service.getPosition());

        // Stop clears the track, and the position then reads -1.
        start(service.getStopAction(), -1);
        assertEvents("STATE_CHANGED Stopped");
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void skipsAndAdvancesByRepeatMode() {
        Playlist list = playlist("list", "FILE", "http://localhost/a.mp3", "http://localhost/b.mp3",
                "http://localhost/c.mp3");
        service.setPlaylist(list);
        start(service.getPlayAction(), 0);
        // Previous from the first of three tracks wraps to the last, and next from the last wraps
        // back to the first.
        start(service.getPreviousAction(), -1);
        assertSame(list.getItem(2), service.getCurrentItem());
        start(service.getNextAction(), -1);
        assertSame(list.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Letting the 2000 ms track finish shows the repeat mode: ONE_TRACK stays on item 0, while
        // OFF moves on to item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(list.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(list.getItem(1), service.getCurrentItem());

        // From the last track, ALL_TRACKS wraps to the first when the track ends and keeps
        // playing.
        start(service.getNextAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Back on the last track with repeat off, the end of the track stops playback instead of
        // moving on.
        start(service.getPreviousAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEvents("STATE_CHANGED Stopped");
    }

    @Test
    public void playIntentLoadsANamedPlaylistAndPlaysItOnceHandedOver() throws Exception {
        service.setPlaylist(playlist("list", "FILE", "http://localhost/a.mp3"));
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.selvevo.mp3.extra.TRACK_INDEX", 1)
                .putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", "saved")
                .putExtra("com.selvevo.mp3.extra.TITLE", "Saved track")
                .putExtra("com.selvevo.mp3.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0));
        // The play intent names a playlist the service does not hold. It fires the load pending
        // intent and for now only reports the given title.
        controller.withIntent(play).startCommand(0, 1);
        idle();
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEvents("NOW_PLAYING_TEXT_CHANGED Saved track");

        Playlist saved = playlist("saved", "FILE", "http://localhost/a.mp3", "http://localhost/s.mp3");
        // A loaded playlist with a different id is not played. The matching one replaces the
        // current playlist and starts the requested index 1.
        AudioService.onPlaylistLoaded(playlist("other", "FILE", "http://localhost/o.mp3"));
        idle();
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(saved);
        idle();
        assertSame(saved, service.getPlaylist());
        assertSame(saved.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A screen that hands over its own playlist clears resume-on-load: a later load plays nothing
        controller.withIntent(play.putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", "again")).startCommand(0, 2);
        service.setResumeOnLoad(false);
        AudioService.onPlaylistExpanded(playlist("again", "FILE", "http://localhost/a.mp3"));
        idle();
        assertSame(saved, service.getPlaylist());
    }

    @Test
    public void playsAssetsFromThePlaylistFolderAndStopsWithErrorOnAMissingOne() {
        // ASSET tracks are opened from the app's assets, so they do not count as streaming; the
        // second name has no matching asset.
        service.setPlaylist(playlist("list", "ASSET", "tone.ogg", "missing.ogg"));
        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && !service.isStreaming());
        events.clear();
        // Moving to the missing asset fails while preparing: the service stops, broadcasts the
        // error text and leaves the foreground.
        start(service.getNextAction(), -1);
        assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED missing.ogg", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR Unable to play missing.ogg");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}

package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens each audio screen from its start screen entry and runs its jobs by clicking its views and
 * menu. As the host, the test runs the services the screen starts and binds, and gives the media
 * player its media info (2 s per track); the screen's station is served on localhost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private static final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio452019"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    private int res(String suffix, String type) {
        return app.getResources().getIdentifier(screen + suffix, type, app.getPackageName());
    }

    /** Serves every localhost playlist of the screen's tracks: a remote file and a live stream. */
    @Before
    public void serveStationAndMedia() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (String file : app.getResources().getStringArray(res("_track_files", "array"))) {
            int port = file.startsWith("http://localhost:") ? new URL(file).getPort() : -1;
            if (port != -1 && !servers.containsKey(port)) {
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws java.io.IOException {
                        byte[] m3u = "#EXTINF:2,Remote tone\ntone.ogg\n#EXTINF:-1,Live radio\nlive\n".getBytes("UTF-8");
                        exchange.sendResponseHeaders(200, m3u.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(m3u);
                        out.close();
                    }
                });
                server.start();
                servers.put(port, server);
            }
        }
    }

    @AfterClass
    public static void stopServers() {
        for (HttpServer server : servers.values()) {
            server.stop(0);
        }
        servers.clear();
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Lets the screen's binds reach the service instances the host runs. */
    private void serveBind(String action, Class<? extends Service> type) {
        Intent bind = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                service(type.getName()).onBind(bind));
    }

    /** Runs the main thread and every service started meanwhile, as the device would. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the screen's entry on the start screen and opens the screen it starts. */
    private void open() throws Exception {
        serveBind("com.selvevo.mp3.audio.action.START", AudioService.class);
        serveBind("com.selvevo.mp3.AudioCache.action.START", AudioCacheService.class);
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) start.findViewById(R.id.entries);
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(res("_activity_title", "string")).equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        pump();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, list.getHeight());
        return list;
    }

    private View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        view(id).performClick();
        pump();
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void clickMenu(int id) {
        menu().performIdentifierAction(id, 0);
        pump();
    }

    private AudioService player() {
        return (AudioService) service(AudioService.class.getName());
    }

    private void playRow(int position) {
        row(position).performClick();
        pump();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensFromItsStartEntryWithThePlaylistShown() throws Exception {
        open();
        Playlist expected = new Playlist.Builder(app).withResources(app, res("_track_files", "array"),
                res("_track_titles", "array"), res("_track_descriptions", "array"), res("_track_types", "array")).build();
        assertEquals(expected.size(), list().getAdapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.getItem(i).title, rowTitle(i));
        }
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysWithItsTitleTimesAndMark() throws Exception {
        open();
        playRow(1);
        assertTrue(player().isPlaying());
        assertEquals(rowTitle(1), player().getNowPlayingText());
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseAndStopButtons() throws Exception {
        open();
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(rowTitle(0), text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        clickMenu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevChangeThePlayingTrack() throws Exception {
        open();
        playRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertTrue(player().isPlaying() && row(1).isSelected());
        click(R.id.prev);
        assertEquals(rowTitle(0), text(R.id.track_title));
        assertTrue(player().isPlaying() && row(0).isSelected());
    }

    @Test
    public void reopenedWhilePlayingMarksThePlayingRowAndGoesOnFromIt() throws Exception {
        open();
        playRow(1);
        controller.pause().stop().destroy();
        open();
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        assertEquals(rowTitle(1), text(R.id.track_title));
        click(R.id.next);
        assertEquals(rowTitle(2), text(R.id.track_title));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        open();
        playRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        pump();
        assertEquals(1500, player().getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.repeat_mode_all);
        playRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        controller.pause().stop().destroy();
        open();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        clickMenu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsAndSavesTheExpandablePlaylist() throws Exception {
        open();
        File saved = app.getFileStreamPath(screen + "_playlist.json");
        boolean expandable = Playlist.isExpandable(app, res("_track_types", "array"), res("_track_files", "array"));
        assertEquals(expandable, menu().findItem(R.id.refresh) != null);
        if (expandable) {
            assertTrue(saved.delete());
            menu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            pump();
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
            assertTrue(saved.exists());
            Playlist.Loader loader = new Playlist.Loader();
            loader.open(app, saved.getName());
            assertEquals(list().getAdapter().getItemCount(), loader.toPlaylist(app).size());
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        playRow(0);
        clickMenu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, rowTitle(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        open();
        int last = list().getAdapter().getItemCount() - 1;
        assertNull(row(last));
        click(R.id.prev);
        clickMenu(R.id.goto_current_track);
        assertNotNull(row(last));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void upGoesToTheStartScreen() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

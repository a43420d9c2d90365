/*
 * Runs one parameterized test per manager class, found by name from a number; each parameter row
 * names that manager's static methods for setting and getting its shared playlist, reading its
 * status and building a load intent, and all of them are called by reflection. A single static
 * HttpServer, on the port of the remote playlist resource, serves an M3U, or a 404 while serving
 * is false. It outlives each run and stops after the class. Each test hands intents straight to
 * the service's onHandleIntent, then idles the main looper so LocalBroadcastManager delivers the
 * broadcasts, which are recorded as "ACTION STATUS" strings. Before each test the shared playlist
 * is cleared, and a new receiver and a new service instance are made.
 */
package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager gets the intents its screen sends (LOAD, EXPAND, SAVE, CANCEL); the test
 * reads its broadcasts, its persisted status, its shared playlist and the JSON file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's intent extra keys; the STATUS extra carries a broadcast's outcome.
     */
    private static final String EXTRA = "com.selvevo.mp3.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the LOAD max age most tests use.
     */
    private static final long DAY = 86400000L;
    private static HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private static volatile boolean serving;

    /**
     * Each run is named by the manager prefix plus its number, for example Audio452027.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio4520{0}")
    public static Collection<Object[]> managers() {
        // Columns are number, setter, getter, statusReader and loadIntentFactory; row "27", for
        // example, sets with setLoadedPlaylist and reads status with getStatus.
        return Arrays.asList(new Object[][]{
                {"19", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "buildLoadIntent"},
                {"25", "setSharedPlaylist", "getSharedPlaylist", "readStatus", "createLoadIntent"},
                {"27", "setLoadedPlaylist", "getLoadedPlaylist", "getStatus", "buildLoadIntent"},
                {"29", "setLastPlaylist", "getLastPlaylist", "readStatus", "createLoadIntent"},
                {"31", "setSharedPlaylist", "getSharedPlaylist", "readStatus", "buildLoadIntent"},
                {"33", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "createLoadIntent"}});
    }

    /**
     * file is derived from number, for example "Audio452019_playlist.json" for row "19".
     */
    private final String number, setter, getter, statusReader, loadIntentFactory, file;
    /**
     * Broadcasts received since the last handle call, in delivery order.
     */
    private final List<String> received = new ArrayList<String>();
    private Class<? extends IntentService> manager;
    private IntentService service;
    private Context context;

    public PlaylistManagerTest(String number, String setter, String getter, String statusReader,
                               String loadIntentFactory) {
        this.number = number;
        this.setter = setter;
        this.getter = getter;
        this.statusReader = statusReader;
        this.loadIntentFactory = loadIntentFactory;
        file = "Audio4520" + number + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server is made only in the first setUp; later runs reuse it until stopServer nulls
        // the field.
        if (null == server) {
            // The station's address comes from the resources, as the screens' arrays name it.
            server = HttpServer.create(new InetSocketAddress("localhost",
                    new URL(context.getString(R.string.Audio452019_remote_playlist)).getPort()), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    // A 2-second remote track named by a relative path, plus a live entry with
                    // duration -1; the first test expects the relative path resolved against the
                    // playlist URL.
                    final byte[] m3u = "#EXTM3U\n#EXTINF:2,Remote tone\ntone.ogg\n#EXTINF:-1,Live radio\nlive\n".getBytes("UTF-8");
                    // When not serving, it answers 404, and a length of -1 sends no body, so
                    // expanding fails.
                    exchange.sendResponseHeaders(serving ? 200 : 404, serving ? m3u.length : -1);
                    final OutputStream out = exchange.getResponseBody();
                    if (serving) out.write(m3u);
                    out.close();
                }
            });
            server.start();
        }
        // Reset on every test, since failedExpandAndSaveSendErrors turns it off.
        serving = true;
        manager = (Class<? extends IntentService>) Class.forName("com.selvevo.mp3.Audio4520" + number + "_PlaylistManager");
        // The cast makes args a one-element array holding null, so call matches the one-parameter
        // setter instead of receiving a null array.
        call(setter, (Playlist) null);
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // IntentFilter matching needs every category an intent carries to be in the filter, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Drops the prefix and the 10 characters of "broadcast.", then appends the STATUS
                // extra; for example, "PLAYLIST_SAVED null" when the extra is absent.
                received.add(intent.getAction().substring(prefix().length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // Only created, never started; handle calls onHandleIntent directly on the test thread.
        service = Robolectric.buildIntentService(manager).create().get();
    }

    @AfterClass
    public static void stopServer() {
        if (null != server) server.stop(0);
        server = null;
    }

    private String prefix() {return ("com.selvevo.mp3.Audio4520" + number + ".PlaylistManager.");}

    /**
     * Takes the first declared method with that name and argument count and invokes it statically
     * with a null receiver; overloads are told apart only by count. Throws NoSuchMethodException
     * when none matches.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name) && (m.getParameterTypes().length == args.length)) {
                m.setAccessible(true);
                return (m.invoke(null, args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status() throws Exception {return ((PlaylistStatus) call(statusReader, (ContextWrapper) context));}

    /**
     * An explicit intent aimed at the manager class, with the action prefix() + "action." + the
     * given name.
     */
    private Intent intent(String action) {return (new Intent(prefix() + "action." + action, null, context, manager));}

    /**
     * Hands the intent to the worker as the IntentService does, then delivers the broadcasts.
     */
    private List<String> handle(Intent intent) {
        received.clear();
        // Runs synchronously; local broadcasts are then posted to the main looper, which the idle
        // drains into received.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the shared list itself, which the next handle call clears, so results must be
        // checked before then.
        return (received);
    }

    /**
     * The screens' expandPlaylist: an empty playlist shared with the manager, then EXPAND.
     */
    private Intent expand() throws Exception {
        final Playlist.Builder builder = new Playlist.Builder(context);
        // The same playlist id that the first test's PLAY intent asks the player for.
        builder.playlistKey = "Audio4520" + number + "/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.ownerClassName = manager.getName();
        call(setter, builder.build());
        // Every run expands the same resource arrays; SAVE_AFTER_EXPANDING makes the manager
        // report PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return (intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio452019_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio452019_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio452019_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio452019_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(long maxAge) {
        return (intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier contents of the file.
        final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandSavesThenLoadAndSaveReadAndWriteTheFile() throws Exception {
        // A player waiting for the playlist, as after a PLAY intent, is handed the expanded one.
        final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The PLAY intent names the playlist id, so the player waits for that playlist to be
        // shared.
        player.get().onStartCommand(new Intent(player.get().getPlayAction())
                .putExtra("com.selvevo.mp3.extra.PLAYLIST_ID", "Audio4520" + number + "/playlist_5"), 0, 1);
        // Neither success broadcast carries a STATUS extra, hence "null".
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), handle(expand()));
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist expanded = (Playlist) call(getter);
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        // Three items: the asset and the two M3U entries, remote tone and live radio.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://localhost:18452/tone.ogg", expanded.getItem(1).uri);
        assertEquals("Remote tone", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        // The "\\A" delimiter makes the Scanner return the whole file as one token.
        final JSONObject json = new JSONObject(new java.util.Scanner(context.openFileInput(file), "UTF-8").useDelimiter("\\A").next());
        assertEquals("Audio4520" + number + "/playlist_5", json.getString("id"));
        assertEquals(3, json.getJSONArray("tracks").length());

        // Clearing the shared playlist makes LOAD rebuild it from the saved file.
        call(setter, (Playlist) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), handle(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = (Playlist) call(getter);
        // A different instance, with the same items and the same order.
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Live radio", loaded.getItem(2).title);

        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), handle(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadTellsNotFoundStaleAndBrokenFilesApart() throws Exception {
        // No file has been written yet, so LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(DAY)));
        // The timestamp is two days old, past the one-day max age, so LOAD reports STALE.
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - 2 * DAY)
                + ",\"id\":\"p\",\"shuffleMode\":\"SHUFFLE\",\"repeatMode\":\"OFF\",\"tracks\":[]}");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load(DAY)));
        // The screens' load-intent factory sends a max age of 0: any age is fresh.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), handle((Intent) call(loadIntentFactory, context, file)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) call(getter)).shuffleMode);
        writeFile("no playlist");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(load(DAY)));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A LOAD without a FILENAME extra gives an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(intent("LOAD")));
    }

    @Test
    public void failedExpandAndSaveSendErrors() throws Exception {
        serving = false;
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(expand()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // With no shared playlist, SAVE answers ERROR ERROR_SAVING.
        call(setter, (Playlist) null);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
    }

    @Test
    public void cancelStopsLaterExpandAndLoad() throws Exception {
        final Intent expand = expand();
        // CANCEL arrives through onStartCommand, outside the worker as on a device, and stays in
        // force for both intents handled after it.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expand));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(load(DAY)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}

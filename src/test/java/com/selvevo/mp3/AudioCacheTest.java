/*
 * Each test starts a local HTTP server that counts requests and records the Accept header. It
 * serves 1000 zero bytes as audio for any path, except /page, which is labelled HTML. /big.mp3
 * declares 5 MiB, sends 2 MiB and then waits on a latch. AsyncTasks run inline, and a local
 * receiver gathers every cache and downloader broadcast. Started services are only recorded, so
 * tests run them through runServices or call onStartCommand and onHandleIntent themselves. This
 * lets one test cancel a download running on its own thread.
 */
package com.selvevo.mp3;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService as the screens drive it (binder and intents), and FileDownloader, against a
 * local HTTP server. Robolectric only records started services: runServices runs them in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final int MIB = 1024 * 1024;
    private static final String EXTRA = "com.selvevo.mp3.extra.";
    /**
     * setUp prefixes each action with the package name, and actions() strips it again, so
     * assertions compare these short forms.
     */
    private static final String[] BROADCASTS = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service a test creates, so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Opens once the server has flushed the first 2 MiB of the big track; bigGo then lets it send
     * the other 3 MiB.
     */
    private final CountDownLatch bigStarted = new CountDownLatch(1);
    private final CountDownLatch bigGo = new CountDownLatch(1);
    /**
     * Counts every request, so a test can show that a download made no request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile, because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            boolean big = path.equals("/big.mp3");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The big track declares its full 5 MiB even while only 2 MiB have been sent, so the
            // client knows the total before the rest arrives.
            exchange.sendResponseHeaders(200, big ? 5 * MIB : 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                // the big track stops after 2 MiB until the test lets it go on
                out.write(new byte[big ? 2 * MIB : 1000]);
                out.flush();
                if (big) {
                    bigStarted.countDown();
                    bigGo.await();
                    out.write(new byte[3 * MIB]);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Makes AsyncTasks run their work on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) filter.addAction("com.selvevo.mp3." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler thread still blocked on the big track, so the server can stop.
        bigGo.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> service : services) service.destroy();
        // Drains whatever the destroyed services started, so no intent carries over into the next
        // test.
        runServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Resets the map kept for audio_cache.dat, so the next test's service starts without this
        // test's items.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each started IntentService of the app in order; returns the other started intents. */
    @SuppressWarnings("unchecked")
    private List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        // idle() after each service delivers its broadcasts before the next one runs. Intents
        // started while one is handled are picked up too, because the loop asks again each time.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            try {
                // A component that cannot be loaded, or built and run as an IntentService, is
                // returned in others instead of being run.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } catch (ClassNotFoundException | ClassCastException e) {
                others.add(intent);
            }
        }
        return others;
    }

    /** Binds the cache service as the screens do and points it at the shared cache file. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
        // Pointing the service at its file queues work of its own, which runServices finishes
        // before the test goes on.
        service.setCurrentFile("audio_cache.dat");
        runServices();
        return service;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Also clears the list, so each call sees only the broadcasts that arrived since the
        // previous call.
        for (Intent intent : received) actions.add(intent.getAction().substring("com.selvevo.mp3.".length()));
        received.clear();
        return actions;
    }

    private static Intent command(String action, String uri) {
        // An implicit AudioCache action carrying the URL under FROM_URI, as a screen without the
        // binding would send it.
        return new Intent("com.selvevo.mp3.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadCachesTheTrackSavesTheMapAndAutoplays() throws Exception {
        AudioCacheService service = bind();
        String url = base + "/track.mp3";
        Intent play = new Intent("com.selvevo.mp3.audio.action.PLAY").setClassName(app, "com.selvevo.mp3.AudioService");
        // The PendingIntent is the autoplay request; after the download the service fires it, and
        // runServices returns it as the first start that is not an IntentService.
        assertTrue(service.startDownload(url, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());
        received.clear();

        List<Intent> started = runServices();
        // The downloader asks the server for audio only.
        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(url));
        assertEquals(1000, file.length());
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // the screens look the file up by the item's filename
        assertEquals(file.getPath(), service.getFilePath(item.filename));
        assertEquals("com.selvevo.mp3.audio.action.PLAY", started.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(actions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED")));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isCached(url));

        // A cached track is answered at once, without a download or a notification left on
        assertTrue(service.startDownload(url, false, false, null));
        idle();
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), actions());
        assertTrue(runServices().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, the service refuses a new download at once and leaves no
        // foreground notification on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "/other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnceAndTheQueueGoesOn() throws Exception {
        AudioCacheService service = bind();
        String big = base + "/big.mp3";
        String track = base + "/track.mp3";
        // Both requests are only recorded here; the test takes them in queue order and hands them
        // to one downloader by hand.
        service.downloadFile(big);
        service.downloadFile(track);
        Intent bigRequest = shadowOf(app).getNextStartedService();
        Intent trackRequest = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, bigRequest).create().get();
        // The big download runs on its own thread, so the test can cancel it while the server
        // holds it after 2 MiB.
        Thread thread = new Thread(() -> downloader.onHandleIntent(bigRequest));
        thread.start();
        assertTrue(bigStarted.await(10, TimeUnit.SECONDS));
        idle();
        received.clear();

        service.cancelDownload(big);
        Intent cancel = shadowOf(app).getNextStartedService();
        // onStartCommand is where the cancel reaches the running download; IntentService would
        // pass it to onHandleIntent only after that download ended.
        downloader.onStartCommand(cancel, 0, 3);
        downloader.onHandleIntent(cancel); // the queue passes it on too: not a download
        // Releases the rest of the body, so the blocked read returns and the download thread can
        // see the cancel.
        bigGo.countDown();
        thread.join(10000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(big).state);
        assertFalse(new File(service.getFilePath(big)).exists());
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), actions());
        // the queued track still counts: the notification stays on
        assertFalse(shadowOf(service).isForegroundStopped());

        // a cancel without extras, meant for whatever runs, leaves the next download alone
        downloader.onStartCommand(new Intent(cancel.getAction()), 0, 4);
        // Runs on this thread, after the extra-less cancel has been seen.
        downloader.onHandleIntent(trackRequest);
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(track).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService service = bind();
        String url = base + "/track.mp3";
        service.downloadFile(url);
        runServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        received.clear();

        // a screen without the binding sends the intent
        service.onStartCommand(command("DELETE", url), 0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).cached);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        Intent deleted = received.get(0);
        assertEquals("com.selvevo.mp3.AudioCache.broadcast.DELETED", deleted.getAction());
        // The DELETED broadcast names the path of the removed file.
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void theFirstCacheFileTakesOverTheItemsAlreadyThere() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        controller.get().setItemState(base + "/early.mp3", CacheItem.CacheState.QUEUED);
        controller.get().setCurrentFile("audio_cache.dat");
        runServices();
        assertEquals(CacheItem.CacheState.QUEUED, controller.get().getCacheItem(base + "/early.mp3").state);
    }

    @Test
    public void preloadMergesTheScreenFileAndSaveAndLoadUseTheCacheFile() throws Exception {
        String old = base + "/old.mp3";
        // A map saved under the screens' own file name, holding one saved item; preload must merge
        // it into the service's map and then delete the file.
        AudioCacheMap screenMap = new AudioCacheMap(10, null);
        screenMap.setSaved(old, true);
        screenMap.save(app.getFileStreamPath("Audio452019_cache.dat"));
        AudioCacheService service = bind();
        received.clear();

        service.preload("Audio452019_cache.dat");
        runServices();
        assertTrue(service.getCacheItem(old).cached);
        assertFalse(app.getFileStreamPath("Audio452019_cache.dat").exists());
        assertEquals("Audio452019_cache.dat", received.get(0).getStringExtra(EXTRA + "FILENAME"));

        service.onStartCommand(new Intent("com.selvevo.mp3.AudioCache.action.SAVE_CACHE"), 0, 2);
        runServices();
        File file = app.getFileStreamPath("audio_cache.dat");
        assertTrue(AudioCacheMap.load(file).isCached(old));

        // LOAD_CACHE reads the file again and keeps what is only in memory
        String other = base + "/other.mp3";
        AudioCacheMap fileMap = AudioCacheMap.load(file);
        fileMap.setState(other, CacheItem.CacheState.QUEUED);
        fileMap.save(file);
        service.setItemState(base + "/new.mp3", CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent("com.selvevo.mp3.AudioCache.action.LOAD_CACHE"), 0, 3);
        runServices();
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(other).state);
        assertTrue(service.hasItem(base + "/new.mp3"));
        assertTrue(service.getCacheItem(old).cached);
    }

    @Test
    public void downloaderReportsProgressKeepsAnExistingFileAndRefusesHtml() {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        File target = new File(app.getFilesDir(), "big.mp3");
        // Opened beforehand, so the big track is served in one go on this thread.
        bigGo.countDown();
        downloader.onHandleIntent(request("/big.mp3", target));
        idle();
        assertEquals(5 * MIB, target.length());
        // a report comes with the read that passes each 2 MiB mark; reads are at most 8 KiB
        long first = received.get(0).getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
        long second = received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
        assertTrue(first >= 2 * MIB && first < 2 * MIB + 8192);
        assertTrue(second >= 4 * MIB && second < 4 * MIB + 8192);
        assertEquals(5 * MIB, received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("FileDownloader.broadcast.DOWNLOADED", actions().get(2));

        int count = requests.get();
        // With OVERWRITE false and the target already there, no request may reach the server and
        // the file keeps the big track's size.
        downloader.onHandleIntent(request("/track.mp3", target).putExtra(EXTRA + "OVERWRITE", false));
        idle();
        assertEquals(count, requests.get());
        assertEquals(5 * MIB, target.length());
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED"), actions());

        File page = new File(app.getFilesDir(), "page.mp3");
        // /page is served as text/html, which request() lists as unacceptable, so no file may be
        // written.
        downloader.onHandleIntent(request("/page", page));
        idle();
        assertFalse(page.exists());
        assertTrue(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR"), actions());
    }

    @Test
    public void aFullMapDropsTheOldestItemWithItsFile() throws IOException {
        // No service is created here, so the test sets the static context itself.
        NetworkState.context = app;
        List<String> deleted = new ArrayList<>();
        // A capacity of one, with a listener that records each removal as the uri and its success
        // flag.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = new File(map.getFilePath(base + "/1.mp3"));
        // The first track's cache file must exist on disk, so the eviction has a file to delete.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setSaved(base + "/1.mp3", true);
        // A second item in a map of one evicts the first; idle() lets any posted deletion finish.
        map.setState(base + "/2.mp3", CacheItem.CacheState.QUEUED);
        idle();
        assertFalse(map.hasItem(base + "/1.mp3"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(base + "/1.mp3 true"), deleted);
    }

    private Intent request(String path, File to) {
        // Each request downloads from the local server to the given file and refuses text/html.
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }
}

package com.selvevo.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * What the device does for an audio screen under Robolectric: it runs the services the screen
 * starts and binds, gives the media player its media info (2 s per track) and serves the screen's
 * station on localhost (an M3U of a remote file and a live stream, the stream's status page, and
 * audio bytes for its files).
 */
public class ScreenHost {
    /**
     * Static, with one server per port, so servers outlive each host and are reused across tests
     * until stopServers.
     */
    private static final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();
    /** While set, the station answers its files only once it opens, as a slow network would. */
    public static volatile CountDownLatch holdFiles;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    public ScreenHost() {
        // Every source is reported 2000 ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The bindings are set up in the constructor, so the service instances exist before any
        // screen binds.
        serveBind("com.selvevo.mp3.audio.action.START", AudioService.class);
        serveBind("com.selvevo.mp3.AudioCache.action.START", AudioCacheService.class);
    }

    public Service service(String className) {
        // One instance per class name: later starts and binds all reach the same object.
        if (!services.containsKey(className)) {
            try {
                // Only created; starts are delivered by pump.
                services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(className).get();
    }

    /** Ends the services, so their receivers leave the app's LocalBroadcastManager. */
    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    // Lets the screens' binds reach the service instances the host runs
    private void serveBind(String action, Class<? extends Service> type) {
        Intent bind = new Intent(action, null, app, type);
        // A bind with this intent gets the binder of the host's own instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                service(type.getName()).onBind(bind));
    }

    /** Runs the main thread and every service started meanwhile. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // The started-service queue is re-read after each intent, so services started while one is
        // handled are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent().getClassName());
            // IntentService work runs on this thread through onHandleIntent; other services get
            // onStartCommand with start id 1.
            if (service instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idle after each intent, so its broadcasts land before the next one is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the start screen's entry of that title and opens the screen it starts. */
    public ActivityController<? extends Activity> open(String title) throws Exception {
        ListView entries = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.entries);
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry with that title is clicked; only the first started screen is opened.
            // With no match, the intent below is null.
            if (title.equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // getIdentifier returns 0 for a screen without a track-files array, and then no station is
        // served.
        serveStation(app.getResources().getIdentifier(screen.getSimpleName() + "_track_files", "array", app.getPackageName()));
        // The station is up before the screen is built, so fetches made while it is created can
        // reach it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
        return controller;
    }

    private void serveStation(int filesRes) throws IOException {
        for (String file : filesRes != 0 ? app.getResources().getStringArray(filesRes) : new String[0]) {
            int port = file.startsWith("http://localhost:") ? new URL(file).getPort() : -1;
            if (port != -1 && !servers.containsKey(port)) {
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        // The status page lists current, status, peak, max and unique listeners, bitrate, song.
                        String path = exchange.getRequestURI().getPath();
                        // Any path that is neither an M3U nor the status page is served as a file
                        // of 1000 zero bytes.
                        boolean file = !path.endsWith(".m3u") && !"/7.html".equals(path);
                        byte[] body = file ? new byte[1000] : ("/7.html".equals(path)
                                ? "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                                        + "<body>3,1,5,50,2,128,Live song, live</body></html>"
                                : "#EXTINF:2,Remote tone\ntone.ogg\n#EXTINF:-1,Live radio\nlive\n").getBytes("UTF-8");
                        try {
                            // Only files wait on the latch; the M3U and the status page answer at
                            // once.
                            if (file && holdFiles != null) holdFiles.await();
                        } catch (InterruptedException e) {
                            // An interrupted wait fails the request as an IOException.
                            throw new IOException(e);
                        }
                        exchange.sendResponseHeaders(200, body.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(body);
                        out.close();
                    }
                });
                server.start();
                servers.put(port, server);
            }
        }
    }

    public static void stopServers() {
        for (HttpServer server : servers.values()) {
            server.stop(0);
        }
        servers.clear();
    }
}

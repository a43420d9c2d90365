/*
 * Tests the background metadata tasks against a local HTTP server, whose status code and body each
 * test sets, and against the shadow MediaMetadataRetriever. Every listener kind appends what it
 * receives to calls. run() executes a task, waits for it, idles the main looper and takes the
 * single recorded call, so each assertion sees exactly one outcome per run. The cases cover stream
 * failures reported as negative codes, tags read from an asset's byte range or from a URL, and a
 * failed tag read as each listener kind receives it.
 */
package com.selvevo.mp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * The server's handler thread reads status and page while the test thread writes them, so both
     * are volatile.
     */
    private volatile int status;
    private volatile String page;
    /**
     * Shared by every listener below, in the order the calls arrive.
     */
    private final List<Object> calls = new ArrayList<>();

    private final StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onMetadataError(String url, int code) {
            // The URL and code are joined with a space so the test can compare one string.
            calls.add(url + " " + code);
        }
    };

    /**
     * Success and failure are recorded as they are, so a test can check the exception's type.
     */
    private final LoadTask.Callback callback = new LoadTask.Callback() {
        @Override
        public void onSuccess(Object result) {
            calls.add(result);
        }

        @Override
        public void onFailure(Exception e) {
            calls.add(e);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // page must be set before any request reaches the server. The body is encoded as
            // UTF-8, and its byte length is sent as the content length.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // The root context also handles this path, so the server answers it with the current
        // status and page.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the task to its end and returns the one call its listener got. */
    private Object run(LoadTask task, Object source) throws Exception {
        task.execute(source);
        // get() waits for the background work. The listener call is delivered only once the main
        // looper is idled.
        task.get();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, calls.size());
        return calls.remove(0);
    }

    @Test
    public void streamFailuresGiveTheRequestUrlAndCode() throws Exception {
        // A 200 page without the expected status content gives -1, a 404 gives -3, and a refused
        // connection gives -2.
        status = 200;
        page = "<html><body><h1>Stream status</h1></body></html>";
        assertEquals(streamUrl() + " -1", run(new StreamMetadataTask(streamListener), streamUrl()));

        status = 404;
        page = "not found";
        assertEquals(streamUrl() + " -3", run(new StreamMetadataTask(streamListener), streamUrl()));

        // Binding and then closing a socket leaves a local port that nothing listens on, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        String unreachable = "http://localhost:" + closed.getLocalPort() + "/";
        closed.close();
        assertEquals(unreachable + " -2", run(new StreamMetadataTask(streamListener), unreachable));
        // The same failure sent to a LoadTask.Callback arrives as the exception itself, not as a
        // URL and code.
        assertTrue(run(new StreamMetadataTask(callback), unreachable) instanceof Exception);
    }

    @Test
    public void tagsAreReadFromAssetsAndFiles() throws Exception {
        // Sixteen zero bytes back a descriptor covering offset 4, length 8. The tags are
        // registered under a DataSource with that same descriptor, offset and length, so they are
        // found only if the task reads exactly that range.
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[16]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 4, 8);
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), 4, 8);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        // The method reference serves as the listener, so the TrackInfo it receives is recorded
        // like any other call.
        TrackInfoListener tagListener = calls::add;
        TrackInfo info = (TrackInfo) run(new AssetMetadataTask(tagListener), fd);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);

        ShadowMediaMetadataRetriever.addMetadata(streamUrl(), METADATA_KEY_ARTIST, "Remote");
        // The same URL form works for file tags. No year was registered for it, so year stays
        // null.
        info = (TrackInfo) run(new FileMetadataTask(callback), streamUrl());
        assertEquals("Remote", info.artist);
        assertNull(info.year);
    }

    @Test
    public void unreadableTagsReachEachListenerKind() throws Exception {
        // One registered exception makes every read of this URL fail, and each listener kind then
        // gets a different result: the tag listener gets null, the callback gets the exception,
        // and the metadata listener gets the shared empty TrackMetadata, which assertSame checks
        // by identity.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(streamUrl()), new IllegalArgumentException());
        TrackInfoListener tagListener = calls::add;
        assertNull(run(new FileMetadataTask(tagListener), streamUrl()));
        assertTrue(run(new FileMetadataTask(callback), streamUrl()) instanceof IllegalArgumentException);
        FileMetadataTask.Listener metadataListener = calls::add;
        assertSame(TrackMetadata.empty(), run(new FileMetadataTask(metadataListener), streamUrl()));
    }
}

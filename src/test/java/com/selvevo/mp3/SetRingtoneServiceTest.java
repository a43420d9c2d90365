/*
 * Tests the ringtone service by handing it an intent with a track, a folder and a ringtone type,
 * running it on the test thread and checking the one local broadcast it answers with. listen()
 * registers a receiver before each test, so set() can collect that answer after idling the main
 * looper. One test serves a few bytes over a local HTTP server and checks that, for each of the
 * three types, the default sound points at a media store row holding those bytes with only the
 * matching flag set. The other test checks that a missing asset gives an error broadcast and no
 * default ringtone.
 */
package com.selvevo.mp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Both the success and the error action are in one filter, so either outcome lands in
        // broadcasts. An intent that carries a category matches only a filter listing it, so the
        // default category is added to accept answers sent with it.
        IntentFilter filter = new IntentFilter("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selvevo.mp3.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the screen's intent to the service and returns the one broadcast it answers with. */
    private Intent set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.selvevo.mp3.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it has finished on return.
        // The local broadcast is only delivered once the main looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        // Each call must produce exactly one answer. Removing it leaves the list empty, so the
        // next set() in the same test counts from zero again.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    @Test
    public void eachTypeGetsTheTrackAsItsDefaultSound() throws Exception {
        byte[] track = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, which is read back when the URI is built. The
        // handler sends the five bytes with a fixed content length.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        String uri = "http://localhost:" + server.getAddress().getPort() + "/tracks/tone.mp3";
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The media store's copies, by the rows the service adds (1, 2, 3).
        Map<Uri, ByteArrayOutputStream> copies = new HashMap<>();
        for (int id = 1; id <= 3; id++) {
            copies.put(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
        // The shadow content resolver hands back these streams when the service writes to rows 1
        // to 3, so the copied bytes can be compared afterwards.
        copies.forEach(shadowOf(context.getContentResolver())::registerOutputStream);
        try {
            // Ringtone types 1, 2 and 4 are single bits, and numberOfTrailingZeros maps them to 0,
            // 1 and 2, the index of the one flag that must be set. For example, type 4 gives index
            // 2, so IS_ALARM must be 1 and the other two 0.
            for (int type : new int[]{1, 2, 4}) {
                Intent answer = set(new AudioItem(uri, "Tone", "", AudioItem.TrackType.FILE), null, type);

                assertEquals("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET", answer.getAction());
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
                // The default's URI must be one of the three registered rows; any other URI finds
                // no stream, and the test fails.
                assertArrayEquals(track, copies.get(sound).toByteArray());
                try (Cursor row = context.getContentResolver().query(sound, flags, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    for (int i = 0; i < flags.length; i++) {
                        assertEquals(flags[i], i == Integer.numberOfTrailingZeros(type), row.getInt(i) == 1);
                    }
                }
            }
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void missingAssetGivesError() {
        Intent answer = set(new AudioItem("missing.mp3", "Gone", "", AudioItem.TrackType.ASSET), "music", 1);

        assertEquals("com.selvevo.mp3.SetRingtoneService.ERROR", answer.getAction());
        // The message must name the folder joined with the asset's name.
        assertTrue(answer.getStringExtra("com.selvevo.mp3.extra.ERROR_MESSAGE").contains("music/missing.mp3"));
        // No row was written, so type 1 has no default sound.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, 1));
    }
}

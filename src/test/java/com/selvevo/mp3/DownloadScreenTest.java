package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Runs each audio screen's cache jobs from its tracks' context menu, with ScreenHost running the
 * services and serving the station's files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AudioScreenTest.screens();
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private int track;
    private int other;
    private String uri;

    public DownloadScreenTest(String screen) {
        this.screen = screen;
    }

    /** Opens the screen and picks its first downloadable track and its first other track. */
    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ScreenHost();
        controller = host.open(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())));
        activity = controller.get();
        Playlist playlist = player().getPlaylist();
        while (!playlist.getItem(track).isDownloadable()) {
            track++;
        }
        while (playlist.getItem(other).isDownloadable()) {
            other++;
        }
        uri = playlist.getItem(track).uri;
    }

    @After
    public void close() {
        if (ScreenHost.holdFiles != null) {
            ScreenHost.holdFiles.countDown();
            ScreenHost.holdFiles = null;
        }
        controller.pause().stop().destroy();
        host.destroyServices();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @AfterClass
    public static void stopServers() {
        ScreenHost.stopServers();
    }

    private AudioService player() {
        return (AudioService) host.service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    /** Long-presses the row and clicks its menu entry of that label; false when it has none. */
    private boolean menu(int row, int label) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(label).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadAndPlayCachesTheFileSavesTheMapAndPlaysIt() throws Exception {
        assertFalse(menu(other, R.string.audio_context_menu_download_and_play));
        assertTrue(menu(track, R.string.audio_context_menu_download_and_play));
        host.pump();
        assertEquals(1000, new File(cache().getFilePath(uri)).length());
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isCached(uri));
        assertTrue(player().isPlaying());
        assertEquals(player().getPlaylist().getItem(track).title,
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        ScreenHost.holdFiles = new CountDownLatch(1);
        menu(track, R.string.audio_context_menu_download);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = (FileDownloader) host.service(request.getComponent().getClassName());
        // The downloader works on its own thread, held by the station, while the screen cancels
        // and the cancel reaches the downloader's onStartCommand, as on a device.
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        for (int i = 0; i < 1000 && cache().getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        menu(track, R.string.audio_context_menu_cancel_download);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        ScreenHost.holdFiles.countDown();
        download.join(10000);
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(uri).state);
        assertFalse(cache().isCached(uri));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        menu(track, R.string.audio_context_menu_download);
        host.pump();
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists() && cache().isCached(uri));
        menu(track, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }
}

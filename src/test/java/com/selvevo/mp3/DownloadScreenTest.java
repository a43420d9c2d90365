/*
 * Drives an audio screen's track context menu to check the cache jobs: download and play,
 * cancelling a running download, deleting a downloaded file, and resetting a track's saved
 * position. Before each test, pickTracks finds one downloadable and one non-downloadable track in
 * the player's playlist. Started services run when host.pump is called. The cancel test keeps the
 * download running by holding the station's file answers on the shared ScreenHost.holdFiles latch.
 * close releases that latch if it is still set and clears the stored cache map, so the next test
 * starts without this one's entries.
 */
package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Runs each audio screen's cache jobs from its tracks' context menu, with ScreenHost running the
 * services and serving the station's files.
 */
public class DownloadScreenTest extends ScreenTestCase {
    /**
     * Index of the first playlist item whose isDownloadable is true, counted up from 0 in
     * pickTracks.
     */
    private int track;
    /**
     * Index of the first playlist item that is not downloadable.
     */
    private int other;
    /**
     * URI of the chosen downloadable track, the key for every cache lookup below.
     */
    private String uri;

    @Override
    void prepare() {
        // With storage reported as mounted and AsyncTasks run inline on the calling thread, work
        // they start is finished before the starting call returns.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Picks the screen's first downloadable track and its first other track. */
    @Before
    public void pickTracks() {
        Playlist playlist = player().getPlaylist();
        // The playlist must hold at least one item of each kind, since both loops stop only when
        // such an item is found.
        while (!playlist.getItem(track).isDownloadable()) {
            track++;
        }
        while (playlist.getItem(other).isDownloadable()) {
            other++;
        }
        uri = playlist.getItem(track).uri;
    }

    @After
    @Override
    public void close() {
        // The cancel test may leave the station's handler threads waiting on the latch, so it is
        // counted down before teardown, and it is nulled so later file requests are answered at
        // once.
        if (ScreenHost.holdFiles != null) {
            ScreenHost.holdFiles.countDown();
            ScreenHost.holdFiles = null;
        }
        super.close();
        // Runs after super.close so the stored map for audio_cache.dat is put to null once the
        // services are gone.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private AudioCacheService cache() {
        // The host keeps one instance per class name, so every call within a test sees the same
        // cache state.
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    @Test
    public void downloadAndPlayCachesTheFileSavesTheMapAndPlaysIt() throws Exception {
        // pick returns false for the non-downloadable track and true for the downloadable one.
        assertFalse(pick(other, R.string.audio_context_menu_download_and_play));
        assertTrue(pick(track, R.string.audio_context_menu_download_and_play));
        host.pump();
        // 1000 is the byte count the station sends for any file path.
        assertEquals(1000, new File(cache().getFilePath(uri)).length());
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isCached(uri));
        assertTrue(player().isPlaying());
        assertEquals(player().getPlaylist().getItem(track).title, text(R.id.track_title));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // With a count of 1, each file request blocks in the station's handler until one
        // countDown.
        ScreenHost.holdFiles = new CountDownLatch(1);
        pick(track, R.string.audio_context_menu_download);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = (FileDownloader) host.service(request.getComponent().getClassName());
        // The downloader works on its own thread, held by the station, while the screen cancels
        // and the cancel reaches the downloader's onStartCommand, as on a device.
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        // Polls at most 1000 times, 10 ms apart (about 10 s), idling the main looper each time so
        // the downloader's posts to the main thread are delivered.
        for (int i = 0; i < 1000 && cache().getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pick(track, R.string.audio_context_menu_cancel_download);
        // The cancel request is the next started service, and it is handed to onStartCommand with
        // startId 2 while onHandleIntent is still blocked on the other thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the held file lets the download thread return; join waits at most 10 s.
        ScreenHost.holdFiles.countDown();
        download.join(10000);
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(uri).state);
        assertFalse(cache().isCached(uri));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        pick(track, R.string.audio_context_menu_download);
        host.pump();
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists() && cache().isCached(uri));
        pick(track, R.string.audio_context_menu_delete_download);
        // The delete takes effect without a pump.
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void resetPositionSeeksThePlayingTrackToItsStart() throws Exception {
        row(track).performClick();
        host.pump();
        // Tracks last 2000 ms under ScreenHost's media info, so 1500 ms is partway through.
        player().seekTo(1500);
        cache().setItemProgress(uri, 1500);
        choose(track, R.string.audio_context_menu_reset_position);
        assertTrue(player().getPosition() < 1500);
        assertEquals(0, cache().getCacheItem(uri).progress);
    }
}

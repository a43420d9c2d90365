/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread and reports
 * each stage through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the extras and records the current URL and timestamp in volatile fields. It
 * then calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands a
 * DownloadProgressListener to Downloader.download. onStartCommand and onDestroy run on the main
 * thread and request a stop through stopRequested and the listener's cancelled flag. Each
 * broadcast copies the extras of the starting intent when one is given, so receivers can match it
 * to their request.
 */
package com.selvevo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread to decide whether a cancel applies to the running download, so they must stay
     * volatile.
     */
    private volatile String downloadUrl;
    private volatile boolean stopRequested;
    private volatile long timestamp;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it without a null check.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns Downloader's callbacks into PROGRESS broadcasts and passes the cancel flag back to
     * Downloader on each progress step.
     */
    final class DownloadProgressListener implements Downloader.DownloadCallback {
    	private String fromUri;
        private Intent originalIntent;
    	private long totalBytes;
        volatile boolean cancelled;
    	
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
		@Override public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

        // 5% of the total size, but never less than 2 MiB
        @Override
        public final int getChunkSize() {
            // For example, a 100 MiB total gives a 5 MiB chunk, while a 10 MiB total or an unknown
            // total of 0 falls back to the 2 MiB floor.
            return Math.max((int) (0.05 * this.totalBytes),
                    2097152);
        }

        @Override
		public final boolean onProgress(long bytesWritten) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return value
            // reports the cancel to Downloader.
            if (!cancelled) broadcastProgress(fromUri, bytesWritten, totalBytes, originalIntent);
			return cancelled;
		}
    }

    public FileDownloader() {
        // The name is used for the IntentService worker thread.
        super("FileDownloader");
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(FileDownloader.BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(FileDownloader.BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(FileDownloader.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the target file on success, or an existing file when overwrite is false. Returns
     * null on a null argument or an IOException, which also sends an ERROR broadcast. Throws when
     * a directory target has no guessable file name.
     */
    private File downloadFile(String httpUrl, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (httpUrl == null || destPath == null)
            return null;

        File toFile = new File(destPath);
        // A directory target gets a name guessed from the URL, so "/sdcard/Music" with
        // ".../song.mp3" becomes "/sdcard/Music/song.mp3".
        if (toFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(httpUrl, null, null);
            if (guessedFileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, guessedFileName);
        }
        // An existing file is returned without sending DOWNLOADING, and onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Because the lock is not reference counted, a single release frees it no matter
                // how often it was acquired.
                wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
    				ex.printStackTrace();
				}
            }
            String path = toFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                i.putExtras(originalIntent.getExtras());
            i.putExtra(EXTRA_FROM_URI, httpUrl);
            i.putExtra(EXTRA_TO_PATH, path);
            localBroadcastManager.sendBroadcast(i);

            // The listener is kept in a field so that onStartCommand and onDestroy can set its
            // cancelled flag while Downloader runs.
            listener = new DownloadProgressListener(httpUrl, new Intent(originalIntent));
            Downloader.download(httpUrl, toFile, acceptHeader, unacceptableMimeTypes, listener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
            broadcastError(httpUrl, e.getMessage(), originalIntent);
        } finally {
            // Runs on every path, including exceptions, and the isHeld check skips the release
            // when acquire never took the lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download as stopped, so Downloader sees the cancel on its next
        // progress call and onHandleIntent reports CANCELLED.
        stopRequested = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

	volatile DownloadProgressListener listener;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are handled in onStartCommand; they only pass through here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Gets data from the incoming Intent
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means none was given, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent overwrite extra means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A cancel of an earlier download must not stop this one.
        stopRequested = false;
        // The ERROR broadcast here may carry a null URL.
        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This check comes before the file check, so a stopped download reports CANCELLED even if
        // downloadFile returned a file.
        if (stopRequested) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }
        // A null file means the error was already broadcast in downloadFile, so nothing more is
        // sent.
        if (file != null) {
            broadcastDownloaded(downloadUrl, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; broadcasts also copy the
     * request's own extras.
     */
    private static final String EXTRA_FROM_URI = "com.selvevo.mp3.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.selvevo.mp3.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.selvevo.mp3.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.selvevo.mp3.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selvevo.mp3.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.selvevo.mp3.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.selvevo.mp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.selvevo.mp3.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.selvevo.mp3.extra.ERROR_MESSAGE";

    /**
     * Action names for the cancel request and for the stages of a download reported to receivers.
     */
    private static final String ACTION_CANCEL = "com.selvevo.mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.selvevo.mp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.selvevo.mp3.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.selvevo.mp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.selvevo.mp3.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.selvevo.mp3.FileDownloader.broadcast.CANCELLED";

    private void broadcastDownloaded(String downloadUrl, String destPath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, downloadUrl);
        i.putExtra(EXTRA_TO_PATH, destPath);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUrl = i.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = i.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean canCancel = true;
                // A cancel is ignored when it is older than the current download. For example, a
                // cancel stamped 100 does not stop a download stamped 200. If either value is 0,
                // the check is skipped.
                if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp)
                    canCancel = false;
                // A null URL cancels whatever is running. An empty URL never cancels. Any other
                // URL must match the current download and pass the timestamp check.
                if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(this.downloadUrl) && canCancel)) {
                    stopRequested = true;
                    if (listener != null)
                        listener.cancelled = true;
                }
            }
        }
        // Cancel intents are still passed on, so the service counts their start ids and stops
        // once its queue is empty; onHandleIntent skips them.
        return super.onStartCommand(i, flags, startId);
    }
}

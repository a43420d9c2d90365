package com.selvevo.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of one URL into a file.
 */
public class Downloader {
    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * Called after each chunk with the bytes written so far; returning true stops the download.
         */
        boolean onProgress(long bytesWritten);
    }

    /**
     * Throws IOException on an HTTP error or a Content-Type among the unacceptable ones. A download
     * that fails or is stopped leaves no file behind, so a partial file is never taken for a
     * complete one.
     */
    public static void download(String url, File to, String accept, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int responseCode = connection.getResponseCode();
            // Any code but 200 fails, including 204 and 206.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // The length is -1 when the server sends no Content-Length.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                // Progress fires on the write that crosses each boundary. With 100000-byte chunks
                // and full 8192-byte reads, the first report comes at 106496. A chunk size of 0 or
                // less reports after every read.
                long nextProgress = chunkSize;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (written >= nextProgress) {
                        // Returning here leaves complete false, so the finally deletes the partial
                        // file.
                        if (callback.onProgress(written)) return;
                        nextProgress += chunkSize;
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                // A stop, a read error and a write error all end here without complete set.
                if (!complete) to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

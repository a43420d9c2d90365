package com.selvevo.mp3;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's /7.html page, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Failures go to onMetadataError with the request URL and a code: -1 the answer is HTML but not
 * that line, -2 the server could not be read, -3 the server answered with an HTTP error.
 */
public class StreamMetadataTask extends LoadTask {

    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onMetadataError(String url, int code);
    }

    private String url;
    private int code;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    public StreamMetadataTask(LoadTask.Callback callback) {
        super(callback);
    }

    @Override
    Object load(Object source) throws Exception {
        url = (String) source;
        // code is set before each step so a throw reports where it stopped: -2 while connecting
        // and reading, -3 on a bad status, -1 while parsing.
        code = -2;
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        // The server sends the stream itself instead of the page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            code = -3;
            throw new IOException(connection.getResponseMessage());
        }
        // The "\\A" delimiter reads the whole body as one token. An empty body throws
        // NoSuchElementException while code is still -2.
        String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        code = -1;
        // fromHtml strips the tags. The limit of 7 keeps commas inside the song title:
        // "1,1,5,100,3,128,A, B" gives "A, B". Fewer fields or a non-number throws with code -1.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0]);
        metadata.status = Integer.parseInt(fields[1]);
        metadata.peakListeners = Integer.parseInt(fields[2]);
        metadata.maxListeners = Integer.parseInt(fields[3]);
        metadata.uniqueListeners = Integer.parseInt(fields[4]);
        metadata.bitrate = Integer.parseInt(fields[5]);
        metadata.songTitle = fields[6];
        return metadata;
    }

    @Override
    void deliver(Object result) {
        // Any result that is not TrackMetadata is reported as an error with the last code set.
        if (result instanceof TrackMetadata) {
            ((Listener) listener).onMetadata((TrackMetadata) result);
        } else {
            ((Listener) listener).onMetadataError(url, code);
        }
    }
}

/*
 * Runs through LoadTask in the background: load opens a MediaMetadataRetriever on the source,
 * copies the artist, album and year tags into a TrackInfo, and releases the retriever even when
 * reading throws. The three constructors accept a TrackInfoListener, a generic LoadTask.Callback
 * or a Listener, and deliver chooses the call by the listener's type; a Callback never reaches
 * deliver.
 */
package com.selvevo.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's artist, album and year tags from a local or remote file with the platform's
 * MediaMetadataRetriever.
 */
public class FileMetadataTask extends LoadTask {

    /** Gets no tags: the shared empty metadata, whether or not they could be read. */
    public interface Listener {
        void onResult(TrackMetadata metadata);
    }

    public FileMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    public FileMetadataTask(LoadTask.Callback callback) {
        super(callback);
    }

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        // The source must be a String path or URL; any other object fails the cast, and LoadTask
        // passes that exception on as the result.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    Object load(Object source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            retriever.release();
        }
    }

    @Override
    void deliver(Object result) {
        // A TrackInfoListener gets null when load threw, since the result is then the exception.
        if (listener instanceof Listener) {
            ((Listener) listener).onResult(TrackMetadata.empty());
        } else {
            ((TrackInfoListener) listener).onLookupFinished(result instanceof TrackInfo ? (TrackInfo) result : null);
        }
    }
}

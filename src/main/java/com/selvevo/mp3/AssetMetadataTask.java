/*
 * FileMetadataTask variant whose source is an AssetFileDescriptor the caller opened. setDataSource
 * points the retriever at that descriptor's offset and length, and the three constructors pass
 * each kind of listener straight to the parent.
 */
package com.selvevo.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor the caller opened.
 */
public class AssetMetadataTask extends FileMetadataTask {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    public AssetMetadataTask(LoadTask.Callback callback) {
        super(callback);
    }

    public AssetMetadataTask(FileMetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed even when setDataSource throws, so the task owns it once it
            // is handed over.
            fd.close();
        }
    }
}

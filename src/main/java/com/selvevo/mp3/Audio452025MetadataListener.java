package com.selvevo.mp3;

/**
 * Receives stream metadata for one audio item and forwards it to the activity together with that
 * item.
 */
final class Audio452025MetadataListener implements StreamMetadataTask.Listener {

    final AudioItem audioItem;
    final Audio452025 owner;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // showTrackInfo posts its work to the activity's handler, so this callback touches no
        // views itself.
        owner.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onMetadataError(String url, int code) {
        // Only error codes -3 and -1 keep the stream's URL in lastBadHtml, so it is not asked
        // again; every failure shows the dialog without stream metadata.
        if (-3 == code || -1 == code)
            owner.lastBadHtml = url;
        // The shared empty metadata makes showTrackInfo skip the stream details.
        owner.showTrackInfo(audioItem, TrackMetadata.empty());
    }

    Audio452025MetadataListener(Audio452025 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }
}

package com.selvevo.mp3;

/**
 * Receives stream metadata for one audio item and forwards it to the activity together with that
 * item.
 */
final class Audio452025$16 implements StreamMetadataTask.Listener {

    final AudioItem audioItem;
    final Audio452025 this$0;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(audioItem, trackmetadata);
    }

    @Override
    public final void onMetadataError(String s, int i1) {
        // Only error codes -3 and -1 keep the stream's URL in lastBadHtml, so it is not asked
        // again; every failure shows the dialog without stream metadata.
        if (-3 == i1 || -1 == i1)
            this$0.lastBadHtml = s;
        this$0.showTrackInfo(audioItem, TrackMetadata.empty());
    }

    Audio452025$16(Audio452025 audio, AudioItem audioitem) {
        this$0 = audio;
        audioItem = audioitem;
    }
}

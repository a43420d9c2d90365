package com.selvevo.mp3;

final class TrackInfoMetadataListener implements StreamMetadataTask.Listener {
    final Audio452027 outer;
    final AudioItem item;

    TrackInfoMetadataListener(Audio452027 activity, AudioItem audioItem)
    {
    	outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onMetadataError(String url, int code)
    {
        // Only failures with codes -3 and -1 keep the stream's URL in lastHtml, so it is not asked
        // again; every failure shows the dialog without stream metadata.
        if(code == -3 || code == -1)
            outer.lastHtml = url;
        outer.showTrackInfo(item, TrackMetadata.empty());
    }
}

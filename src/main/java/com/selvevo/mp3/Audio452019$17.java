package com.selvevo.mp3;

/**
 * Fills the track info fields once the iTunes lookup finishes, then shows dialog 2 with them.
 */
final class Audio452019$17 implements TrackInfoListener {
 
    final AudioItem audioItem;
    final Audio452019 this$0;

    @Override
    public final void onLookupFinished(TrackInfo itunesmetadata)
    {
        // Dialog 3 is closed and orientation unlocked before the info dialog is shown.
        this$0.removeDialog(3);
        this$0.unlockOrientation();
        this$0.trackTitle = audioItem.title;
        if (itunesmetadata != null)
        {
            this$0.trackArtist = itunesmetadata.artist;
            this$0.trackAlbum = itunesmetadata.album;
            this$0.trackYear = itunesmetadata.year;
        } else
        {
            // With no lookup result the fields are cleared, so values from an earlier track are
            // not shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        // The info box is refreshed before dialog 2 is shown, so the dialog shows the new values.
        this$0.updateTrackInfoBox();
        this$0.showingTrackInfo = true;
        this$0.setIsLoadingTrackInfo(false);
        this$0.showDialog(2);
    }

    Audio452019$17(Audio452019 audio, AudioItem audioitem) {
        this$0 = audio;
        audioItem = audioitem;
    }
}

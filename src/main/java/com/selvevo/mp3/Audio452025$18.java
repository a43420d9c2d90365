package com.selvevo.mp3;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 */
final class Audio452025$18 implements Runnable {

    final AudioItem audioItem;
    final Audio452025 this$0;

    @Override
    public final void run() {
        // Mirrors the lookup listener's ending so the dialog state matches either path.
        this$0.removeDialog(3);
        this$0.unlockOrientation();
        this$0.setIsLoadingTrackInfo(false);
        this$0.trackInfoTitle = audioItem.title;
        // Lookup fields are cleared so no earlier track's values are shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.updateTrackInfoBox();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio452025$18(Audio452025 audio, AudioItem audioitem) {
        this$0 = audio;
        audioItem = audioitem;
    }
}

/*
 * Shows the track-info dialog from the AudioItem alone: it closes dialog 3, lets the screen rotate
 * again, sets the title and description, empties the artist, album, year and stream texts, then
 * redraws the box and opens dialog 2.
 */
package com.selvevo.mp3;

final class Audio452025ShowInfoRunnable implements Runnable {

    final AudioItem audioItem;
    final Audio452025 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.unlockOrientation();
        owner.setIsLoadingTrackInfo(false);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoBox();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio452025ShowInfoRunnable(Audio452025 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }
}

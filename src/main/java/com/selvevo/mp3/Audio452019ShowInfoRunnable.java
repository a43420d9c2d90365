/*
 * Shows track info from the item alone. On the owning activity it drops managed dialog 3, calls
 * unlockOrientation, ends the loading state, fills the fields with empty artist, album, year and
 * stream text, and opens dialog 2.
 */
package com.selvevo.mp3;

final class Audio452019ShowInfoRunnable implements Runnable {

    final AudioItem audioItem;
    final Audio452019 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.unlockOrientation();
        owner.setIsLoadingTrackInfo(false);
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = audioItem.description;
        owner.updateTrackInfoBox();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio452019ShowInfoRunnable(Audio452019 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }
}

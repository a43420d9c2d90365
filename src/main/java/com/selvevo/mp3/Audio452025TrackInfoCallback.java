/*
 * Receives the end of a track-info lookup and shows what it found. Dialog 3 closes and rotation is
 * unlocked, the owner's title and description come from the AudioItem, and artist, album and year
 * come from the TrackInfo, after which dialog 2 opens.
 */
package com.selvevo.mp3;

final class Audio452025TrackInfoCallback implements TrackInfoListener {
 
    final AudioItem audioItem;
    final Audio452025 owner;

    @Override
    public final void onLookupFinished(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.unlockOrientation();
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo means the lookup gave nothing, so those three sections are emptied and
        // updateTrackInfoBox hides them.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoBox();
        owner.showingTrackInfo = true;
        owner.setIsLoadingTrackInfo(false);
        owner.showDialog(2);
    }

    Audio452025TrackInfoCallback(Audio452025 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }
}

/*
 * Receives the result of a track-info lookup for one audio item and turns it into the activity's
 * track info dialog. It removes dialog 3 and unlocks orientation, then fills the trackInfo fields
 * from the item and the returned tags, using empty strings for artist, album and year when tags is
 * null. Finally it refreshes the box and shows dialog 2.
 */
package com.selvevo.mp3;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio452027 outer;
    final AudioItem item;

    TrackInfoDialogListener(Audio452027 activity, AudioItem audioItem)
    {
    	outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLookupFinished(TrackInfo tags)
    {
        outer.removeDialog(3);
        outer.unlockOrientation();
        outer.trackInfoTitle = item.title;
        if(tags != null)
        {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoBox();
        outer.showingTrackInfo = true;
        outer.setIsLoadingTrackInfo(false);
        outer.showDialog(2);
    }
}

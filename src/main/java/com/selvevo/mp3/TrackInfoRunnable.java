/*
 * Runnable that shows the activity's track info dialog for one audio item with no lookup result:
 * after clearing dialog 3 and the loading state, it fills only title and description, blanks the
 * other fields and shows dialog 2.
 */
package com.selvevo.mp3;

final class TrackInfoRunnable implements Runnable {
    final Audio452027 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio452027 activity, AudioItem audioItem)
    {
    	outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.unlockOrientation();
        outer.setIsLoadingTrackInfo(false);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoBox();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

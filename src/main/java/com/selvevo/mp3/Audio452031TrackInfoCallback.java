/*
 * Handles the end of a track info lookup: it fills the owner's track-info fields from the item and
 * result, blanking artist, album and year when the result is null, then refreshes the info box and
 * replaces dialog 3 with dialog 2.
 */
package com.selvevo.mp3;

final class Audio452031TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio452031 owner;

	Audio452031TrackInfoCallback(Audio452031 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onLookupFinished(TrackInfo result) {
		owner.removeDialog(3);
		owner.unlockOrientation();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoBox();
		owner.showingTrackInfo = true;
		// The loading flag is cleared only after the fields and box are updated.
		owner.setIsLoadingTrackInfo(false);
		owner.showDialog(2);
	}
}

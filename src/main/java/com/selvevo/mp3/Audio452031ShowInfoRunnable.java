package com.selvevo.mp3;

/**
 * Fallback that shows the track info dialog with only title and description, leaving the other
 * fields empty.
 */
final class Audio452031ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio452031 owner;

	Audio452031ShowInfoRunnable(Audio452031 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Closed first so dialog 3 and dialog 2 are never shown together.
		this.owner.removeDialog(3);
		this.owner.unlockOrientation();
		// The lookup is cleared before the fields are filled here, unlike the lookup callback,
		// which fills them first.
		this.owner.setIsLoadingTrackInfo(false);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoBox();
		// Set before showDialog(2) so anything the dialog triggers sees it as true.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

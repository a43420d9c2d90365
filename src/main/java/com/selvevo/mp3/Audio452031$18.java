package com.selvevo.mp3;

/**
 * Fallback that shows the track info dialog with only title and description, leaving the other
 * fields empty.
 */
final class Audio452031$18 implements Runnable {
	final AudioItem f$item;
	final Audio452031 this$0;

	Audio452031$18(Audio452031 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.f$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.unlockOrientation();
		// The lookup is cleared before the fields are filled here, unlike the lookup callback,
		// which fills them first.
		this.this$0.setIsLoadingTrackInfo(false);
		this.this$0.trackInfoTitle = this.f$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.f$item.description;
		this.this$0.updateTrackInfoBox();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

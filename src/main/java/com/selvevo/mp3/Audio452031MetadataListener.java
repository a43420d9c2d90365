package com.selvevo.mp3;

/**
 * Metadata callback for one track; it forwards the result to the activity for that track.
 */
final class Audio452031MetadataListener implements StreamMetadataTask.Listener {
	final AudioItem item;
	final Audio452031 owner;

	Audio452031MetadataListener(Audio452031 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	/**
	 * On error nothing is shown for the item, unlike onMetadata, which always reaches
	 * showTrackInfo.
	 */
	@Override
	public final void onMetadataError(String url, int code) {
		// Only error codes -1 and -3 keep the request URL; all other errors are dropped.
		if ((code == -3) || (code == -1)) {
			this.owner.lastBadHtml = url;
		}
	}
}

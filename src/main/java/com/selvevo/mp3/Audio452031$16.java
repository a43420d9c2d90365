package com.selvevo.mp3;

/**
 * Metadata callback for one track; it forwards the result to the activity for that track.
 */
final class Audio452031$16 implements StreamMetadataTask.Listener {
	final AudioItem f$item;
	final Audio452031 this$0;

	Audio452031$16(Audio452031 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.f$item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.f$item, metadata);
	}

	@Override
	public final void onMetadataError(String html, int from) {
		// Only error sources -1 and -3 keep the returned HTML; all other errors are dropped.
		if ((from == -3) || (from == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}

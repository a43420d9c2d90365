package com.selvevo.mp3;

final class Audio452033MetadataListener implements StreamMetadataTask.Listener {
   final Audio452033 owner;
   final AudioItem item;

   Audio452033MetadataListener(Audio452033 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onMetadataError(String url, int errorCode) {
      // Only these two error codes keep the stream's URL in lastBadHtml, so it is not asked again;
      // every failure shows the dialog without stream metadata.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = url;
      }
      this.owner.showTrackInfo(this.item, TrackMetadata.empty());

   }
}

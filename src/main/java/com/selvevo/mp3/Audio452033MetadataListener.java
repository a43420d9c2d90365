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
      Audio452033.access$3300(this.owner, this.item, metadata);
   }

   @Override
   public final void onMetadataError(String response, int errorCode) {
      // Only these two error codes keep the response for the activity; other errors are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = response;
      }

   }
}

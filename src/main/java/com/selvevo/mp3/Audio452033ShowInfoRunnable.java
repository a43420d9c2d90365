package com.selvevo.mp3;

final class Audio452033ShowInfoRunnable implements Runnable {
   final Audio452033 owner;
   final AudioItem item;

   Audio452033ShowInfoRunnable(Audio452033 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Shows the dialog with only title and description, skipping any fetched details.
      this.owner.removeDialog(3);
      Audio452033.access$5300(this.owner);
      Audio452033.access$5500(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio452033.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

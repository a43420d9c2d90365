/*
 * Closes dialog 3, releases the orientation lock and clears the loading flag. It then fills the
 * owner's track-info fields from the item alone, leaving artist, album, year and Shoutcast blank,
 * refreshes the info box and opens dialog 2.
 */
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
      this.owner.removeDialog(3);
      this.owner.unlockOrientation();
      this.owner.setIsLoadingTrackInfo(false);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoBox();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

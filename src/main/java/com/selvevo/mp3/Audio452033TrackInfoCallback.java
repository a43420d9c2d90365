/*
 * Fills the owner's track-info fields from the lookup result plus the item's title and
 * description. It closes dialog 3 and unlocks orientation first, then refreshes the box, clears
 * the loading flag and opens dialog 2.
 */
package com.selvevo.mp3;

final class Audio452033TrackInfoCallback implements TrackInfoListener {
   final Audio452033 owner;
   final AudioItem item;

   Audio452033TrackInfoCallback(Audio452033 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onLookupFinished(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.unlockOrientation();
      this.owner.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from a previously shown item are
      // not left in place.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoBox();
      this.owner.showingTrackInfo = true;
      this.owner.setIsLoadingTrackInfo(false);
      this.owner.showDialog(2);
   }
}

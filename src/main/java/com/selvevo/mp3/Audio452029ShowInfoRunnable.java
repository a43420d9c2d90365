/*
 * Shows the owner's track-info dialog 2 for an item using only the item's title and description,
 * with artist, album, year and shoutcast blanked, after it closes dialog 3, unlocks orientation
 * and clears the loading flag.
 */
package com.selvevo.mp3;

final class Audio452029ShowInfoRunnable implements Runnable
{
  final Audio452029 owner;
  final AudioItem item;
  
  Audio452029ShowInfoRunnable(Audio452029 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override 
  public final void run()
  {
    owner.removeDialog(3);
    owner.unlockOrientation();
    owner.setIsLoadingTrackInfo(false);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoBox();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

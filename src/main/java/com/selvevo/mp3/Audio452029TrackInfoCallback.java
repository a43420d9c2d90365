/*
 * Handles a finished track lookup by filling the owner's track-info fields and showing dialog 2,
 * after it closes dialog 3 and unlocks orientation. Title and description always come from the
 * item, and the shoutcast field is always blanked.
 */
package com.selvevo.mp3;

final class Audio452029TrackInfoCallback implements TrackInfoListener
{
  final Audio452029 owner;
  final AudioItem item;
  
  Audio452029TrackInfoCallback(Audio452029 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onLookupFinished(TrackInfo lastfmTrackInfo)
  {
    owner.removeDialog(3);
    owner.unlockOrientation();
    // A null result means there is no lookup data, so artist, album and year are set empty.
    if(lastfmTrackInfo != null)
    {
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = lastfmTrackInfo.artist;
      owner.trackInfoAlbum = lastfmTrackInfo.album;
      owner.trackInfoYear = lastfmTrackInfo.year;
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
    }
    else
    {
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
    }
    owner.updateTrackInfoBox();
    owner.showingTrackInfo = true;
    owner.setIsLoadingTrackInfo(false);
    owner.showDialog(2);
  }
}

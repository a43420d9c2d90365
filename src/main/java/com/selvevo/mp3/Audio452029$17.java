package com.selvevo.mp3;

final class Audio452029$17 implements TrackInfoListener
{
  final Audio452029 this$0;
  final AudioItem fAudioItem;
  
  Audio452029$17(Audio452029 outer, AudioItem audioItem)
  {
    this$0 = outer;
    fAudioItem = audioItem;
  }
  
  @Override
  public final void onLookupFinished(TrackInfo lastfmTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this$0.removeDialog(3);
    this$0.unlockOrientation();
    if(lastfmTrackInfo != null)
    {
      this$0.trackInfoTitle = fAudioItem.title;
      this$0.trackInfoArtist = lastfmTrackInfo.artist;
      this$0.trackInfoAlbum = lastfmTrackInfo.album;
      this$0.trackInfoYear = lastfmTrackInfo.year;
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = fAudioItem.description;
    }
    else
    {
      this$0.trackInfoTitle = fAudioItem.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = fAudioItem.description;
    }
    this$0.updateTrackInfoBox();
    // The flag is set before showDialog so that anything the dialog triggers sees it as true.
    this$0.showingTrackInfo = true;
    this$0.setIsLoadingTrackInfo(false);
    this$0.showDialog(2);
  }
  
;
}

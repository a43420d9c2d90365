package com.selvevo.mp3;

final class Audio452029$18 implements Runnable
{
  final Audio452029 this$0;
  final AudioItem fAudioItem;
  
  Audio452029$18(Audio452029 outer, AudioItem audioItem)
  {
    this$0 = outer;
    fAudioItem = audioItem;
  }
  
  @Override 
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.unlockOrientation();
    this$0.setIsLoadingTrackInfo(false);
    // These are the same field values the listener sets when no track info comes back.
    this$0.trackInfoTitle = fAudioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = fAudioItem.description;
    this$0.updateTrackInfoBox();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
  
;
}

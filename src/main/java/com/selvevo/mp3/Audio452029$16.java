package com.selvevo.mp3;

final class Audio452029$16 implements com.selvevo.mp3.StreamMetadataTask.Listener
{
  final Audio452029 this$0;
  final AudioItem fAudioItem;
  
  Audio452029$16(Audio452029 outer, AudioItem audioItem)
  {
    this$0 = outer;
    fAudioItem = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata result)
  {
    this$0.showTrackInfo(fAudioItem, result);
  }
  
  @Override
  public final void onMetadataError(String url, int trackNum)
  {
    // Only these two codes record the URL, so it is not asked again; every failure shows the
    // dialog without stream metadata.
    if((trackNum == -3) || (trackNum == -1))
    {
      this$0.lastBadHtml = url;
    }
    this$0.showTrackInfo(fAudioItem, TrackMetadata.empty());
  }
  
;
}

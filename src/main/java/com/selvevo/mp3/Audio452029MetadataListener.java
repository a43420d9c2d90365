package com.selvevo.mp3;

/**
 * Stream metadata callback for one item; success and failure both end in showTrackInfo for that
 * same item.
 */
final class Audio452029MetadataListener implements com.selvevo.mp3.StreamMetadataTask.Listener
{
  final Audio452029 owner;
  final AudioItem item;
  
  Audio452029MetadataListener(Audio452029 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata result)
  {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onMetadataError(String url, int code)
  {
    // Only these two codes record the URL, so it is not asked again; every failure shows the
    // dialog without stream metadata.
    if((code == -3) || (code == -1))
    {
      owner.lastBadHtml = url;
    }
    owner.showTrackInfo(item, TrackMetadata.empty());
  }
}

/*
 * Handles track metadata for one AudioItem by removing dialog 3, filling the owning Radio180588's
 * track info fields from the item and the metadata, and then showing dialog 2.
 */
package com.VeldeRel;

final class Radio180588$16 implements TrackInfoCallback {
  final Radio180588 this$0;
  final AudioItem val$item;

  Radio180588$16(Radio180588 paramRadio180588, AudioItem paramAudioItem) {
    this$0 = paramRadio180588;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata) {
    this$0.removeDialog(3);
    Radio180588.access$5200(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (paramTrackMetadata != null) {
      this$0.trackInfoArtist = paramTrackMetadata.artist;
      this$0.trackInfoAlbum = paramTrackMetadata.album;
      this$0.trackInfoYear = paramTrackMetadata.year;
    } else {
      // With no metadata the fields are cleared to empty strings, so no values from an earlier
      // track remain.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio180588.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio180588.access$5400(this$0);
    this$0.showDialog(2);
  }
}

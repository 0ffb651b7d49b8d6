/*
 * Shows track info for one AudioItem when no metadata is used: only title and description are
 * filled, the other fields are cleared, and dialog 3 is replaced by dialog 2.
 */
package com.VeldeRel;

final class Radio180588$17 implements Runnable {
  final Radio180588 this$0;
  final AudioItem val$item;

  Radio180588$17(Radio180588 paramRadio180588, AudioItem paramAudioItem) {
    this$0 = paramRadio180588;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio180588.access$5200(this$0);
    Radio180588.access$5400(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio180588.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

/*
 * Callback tied to one AudioItem: a track result is passed with that item to
 * Radio180588.access$3100, and for error codes -3 or -1 the reported string is stored as
 * lastFailedUrl, while other codes are ignored.
 */
package com.VeldeRel;

final class Radio180588$15 implements StreamInfoTask.TrackCallback {
  final Radio180588 this$0;
  final AudioItem val$item;

  Radio180588$15(Radio180588 paramRadio180588, AudioItem paramAudioItem) {
    this$0 = paramRadio180588;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackResult(TrackResult paramTrackResult) {
    Radio180588.access$3100(this$0, val$item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    if (paramInt == -3 || paramInt == -1)
      this$0.lastFailedUrl = paramString; 
  }
}

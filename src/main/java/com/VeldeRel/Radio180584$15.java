/*
 * Relays one track lookup for an AudioItem to the Radio180584 activity: results go to
 * showTrackInfo with that item, and the error text is kept in lastBadHtml only for codes -3 and
 * -1.
 */
package com.VeldeRel;

final class Radio180584$15
  implements TrackLookup.Listener
{
  final Radio180584 activity;
  final AudioItem item;

  Radio180584$15(Radio180584 paramRadio180584, AudioItem paramAudioItem)
  {
    activity = paramRadio180584;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      activity.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onResult(TrackLookupResult paramResult)
  {
    activity.showTrackInfo(item, paramResult);
  }
}

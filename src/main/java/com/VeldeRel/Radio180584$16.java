/*
 * Fills the activity's track-info fields for one AudioItem when track info arrives, removing
 * dialog 3 first and showing dialog 2 at the end.
 */
package com.VeldeRel;

final class Radio180584$16
  implements TrackInfoListener
{
  final Radio180584 activity;
  final AudioItem item;

  Radio180584$16(Radio180584 paramRadio180584, AudioItem paramAudioItem)
  {
    activity = paramRadio180584;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null TrackInfo blanks artist, album and year instead, so the dialog still opens with the
    // item's title and description.
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoState();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoViews();
    activity.showDialog(2);
  }
}

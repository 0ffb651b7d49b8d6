/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast blank. The steps are the same as Radio180584$16's path for a null
 * TrackInfo.
 */
package com.VeldeRel;

final class Radio180584$17
  implements Runnable
{
  final Radio180584 activity;
  final AudioItem item;

  Radio180584$17(Radio180584 paramRadio180584, AudioItem paramAudioItem)
  {
    activity = paramRadio180584;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoState();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoViews();
    activity.showDialog(2);
  }
}

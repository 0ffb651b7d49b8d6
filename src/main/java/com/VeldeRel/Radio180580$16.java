/*
 * Fills the activity's track-info fields for one AudioItem from a lookup result and then opens
 * dialog 2.
 */
package com.VeldeRel;

final class Radio180580$16
  implements TrackInfoCallback
{
  final Radio180580 this$0;
  final AudioItem val$a;

  Radio180580$16(Radio180580 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  /**
   * Title and description always come from the item, while artist, album and year come from
   * trackInfo, or are empty when it is null; access$5400 runs after the fields are set.
   */
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Radio180580.access$5200(this$0);
    this$0.trackInfoTitle = val$a.title;

    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio180580.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio180580.access$5400(this$0);
    this$0.showDialog(2);
  }
}

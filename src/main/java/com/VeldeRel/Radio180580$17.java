/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.VeldeRel;

final class Radio180580$17
  implements Runnable
{
  final Radio180580 this$0;
  final AudioItem val$a;

  Radio180580$17(Radio180580 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  /**
   * Here access$5400 is called before the fields are filled, the reverse of the order in
   * Radio180580$16.
   */
  public final void run()
  {
    this$0.removeDialog(3);
    Radio180580.access$5200(this$0);
    Radio180580.access$5400(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio180580.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

/*
 * Runnable that shows the item's own title and description as track info with every other field
 * blank, after closing dialog 3 and cancelling the stream info request and the hide timer.
 */
package com.VeldeRel;

final class Radio180601$17 implements Runnable
{
  final AudioItem item;
  final Radio180601   radio;
  
  Radio180601$17(Radio180601 _radio, AudioItem _item)
  {
    radio = _radio;  item = _item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.cancelGettingStreamInfo();
    radio.cancelHideTrackInfo();

    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.updateTrackInfo();
    
    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }
}

/*
 * Callback that, once track info arrives, closes dialog 3, stops the stream info request, fills
 * the radio's track fields from the item and the info, and opens dialog 2.
 */
package com.VeldeRel;

final class Radio180601$16 implements TrackInfoCallback
{
  final AudioItem item;
  final Radio180601   radio;
  
  Radio180601$16(Radio180601 _radio, AudioItem _item)
  {
    radio = _radio;  item = _item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.cancelGettingStreamInfo();

    // The title and description always come from the item, whatever the info holds.
    radio.trackTitle = item.title;
    
    if (trackInfo != null)
    {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum  = trackInfo.album;
      radio.trackYear   = trackInfo.year;
    }
    else
    {
      // With no info, artist, album and year are blanked so values from an earlier track are not
      // shown.
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.updateTrackInfo();
    
    radio.showingTrackInfo = true;

    radio.cancelHideTrackInfo();
    radio.showDialog(2);
  }
}

/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. The artist,
 * album, year and shoutcast fields are set to empty strings.
 */
package com.VeldeRel;

final class Radio180593$17
    implements Runnable
{

    final Radio180593 radio;
    final AudioItem item;

    Radio180593$17(Radio180593 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio180593.finishTrackInfoLookup(radio);
        Radio180593.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio180593.updateTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

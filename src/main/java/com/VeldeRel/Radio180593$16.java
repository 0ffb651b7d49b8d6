/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, fills the radio's
 * track-info fields from the item and the lookup result, and opens dialog 2.
 */
package com.VeldeRel;

final class Radio180593$16 implements TrackInfoCallback
{

    final Radio180593 radio;
    final AudioItem item;

    Radio180593$16(Radio180593 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio180593.finishTrackInfoLookup(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before updateTrackInfo and prepareTrackInfoDialog run, and only
        // then is dialog 2 shown.
        Radio180593.updateTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio180593.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}

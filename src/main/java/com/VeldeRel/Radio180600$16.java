/*
 * Fills the track-info fields of a Radio180600 from a TrackInfo result and the AudioItem's title
 * and description, then removes dialog 3 and shows dialog 2.
 */
package com.VeldeRel;

final class Radio180600$16 implements TrackInfoCallback {
	final Radio180600 radio;
    final AudioItem item;
    
    Radio180600$16(Radio180600 arg1, AudioItem item) {
        this.radio = arg1;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio180600.access$5200(radio);
        radio.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio180600.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio180600.access$5400(radio);
        radio.showDialog(2);
    }
}

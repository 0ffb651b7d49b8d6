/*
 * Shows the track-info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast set to empty strings. Unlike Radio180600$16, it calls access$5400
 * before the fields are filled.
 */
package com.VeldeRel;

final class Radio180600$17 implements Runnable {
    final Radio180600 radio;
    final AudioItem item;

    Radio180600$17(Radio180600 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio180600.access$5200(radio);
        Radio180600.access$5400(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio180600.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

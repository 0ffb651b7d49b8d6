/*
 * Fills the radio's track-info fields from a lookup result and the captured item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.VeldeRel;

final class Radio180596$16 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio180596.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than leaving the previous track's
        // values in place.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the title and description come from the
        // item, not the lookup.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio180596.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio180596.access$5400(this.radio);
        this.radio.showDialog(2);
    }

    final Radio180596 radio;
    private final AudioItem item;

    Radio180596$16(final Radio180596 radio2, final AudioItem val$item) {
        super();
        this.radio = radio2;
        this.item = val$item;
    }
}

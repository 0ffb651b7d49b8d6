/*
 * Shows the track-info dialog with only the item's title and description after removing dialog 3,
 * clearing artist, album, year and shoutcast.
 */
package com.VeldeRel;

final class Radio180596$17 implements Runnable {
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio180596.access$5200(this.radio);
        // Unlike the TrackInfoCallback variant, access$5400 runs here before the fields are set
        // and before showingTrackInfo becomes true.
        Radio180596.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio180596.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio180596 radio;
    private final AudioItem item;

    Radio180596$17(final Radio180596 radio2, final AudioItem val$item) {
        super();
        this.radio = radio2;
        this.item = val$item;
    }
}

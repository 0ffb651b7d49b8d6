/*
 * Closes dialog 3, clears the previous track fields, fills the title and description from the
 * audio item and the artist, album and year from the result, then refreshes the views, shows the
 * panel and opens dialog 2.
 */
package com.VeldeRel;

final class Radio180583$16 implements TrackInfoCallback {
    final Radio180583 Radio180583_this;
    final AudioItem item;
    
    Radio180583$16(Radio180583 radio, AudioItem audioItem) {
        Radio180583_this = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {                        
        Radio180583_this.removeDialog(3);

        Radio180583_this.clearTrackInfoState();
        
        // Title
        Radio180583_this.trackInfoTitle = item.title;
        
        // A null result still shows the panel, with empty artist, album and year.
        if (trackInfo != null) {
            Radio180583_this.trackInfoArtist = trackInfo.artist;
            Radio180583_this.trackInfoAlbum = trackInfo.album;
            Radio180583_this.trackInfoYear = trackInfo.year;
        }
        else {
            Radio180583_this.trackInfoArtist = "";
            Radio180583_this.trackInfoAlbum = "";
            Radio180583_this.trackInfoYear = "";
        }
        
        Radio180583_this.trackInfoShoutcast = "";
        
        // Description
        Radio180583_this.trackInfoDescription = item.description;         
        
        Radio180583_this.updateTrackInfoViews();

        Radio180583_this.showingTrackInfo = true; // Set the flag before calling showTrackInfoPanel()
        Radio180583_this.showTrackInfoPanel();

        Radio180583_this.showDialog(2);
    }
}

/*
 * Shows the track panel with only the item's title and description, with artist, album, year and
 * shoutcast left empty, then opens dialog 2.
 */
package com.VeldeRel;

final class Radio180583$17 implements Runnable {
    final Radio180583 Radio180583_this;
    final AudioItem item;
    
    Radio180583$17(Radio180583 radio, AudioItem audioItem) {
        Radio180583_this = radio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        Radio180583_this.removeDialog(3);

        Radio180583_this.clearTrackInfoState();
        // The panel is shown here before the fields are filled and before showingTrackInfo is set,
        // the reverse of the order used by the callback that receives track data.
        Radio180583_this.showTrackInfoPanel();
        
        // Title
        Radio180583_this.trackInfoTitle = item.title;
        
        // Artist, album and year
        Radio180583_this.trackInfoArtist = "";
        Radio180583_this.trackInfoAlbum = "";
        Radio180583_this.trackInfoYear = "";
        
        Radio180583_this.trackInfoShoutcast = "";
        
        // Description
        Radio180583_this.trackInfoDescription = item.description; 
        
        Radio180583_this.updateTrackInfoViews();

        Radio180583_this.showingTrackInfo = true;
        Radio180583_this.showDialog(2);                                     
    }
}

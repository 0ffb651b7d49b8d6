package com.VeldeRel;

/**
 * Called with the fetched track info, or null if there is none
 */
final class Radio180581$16 implements TrackInfoCallback {
   final Radio180581 radio;
   final AudioItem item;
   
   Radio180581$16(Radio180581 radio, AudioItem item) {
   
   	this.radio = radio;
   	this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
   
   	radio.removeDialog(3); // cancel the dialog now that we've got a result
   
   	// Cleared first, so nothing from a previously shown track remains.
   	radio.resetTrackInfo();
   
   	radio.trackInfoTitle = item.title;
   	// With no info, artist, album and year are blank. The title and description still come from
   	// the item.
   	if (info != null) {
   		radio.trackInfoArtist = info.artist;
   		radio.trackInfoAlbum = info.album;
   		radio.trackInfoYear = info.year;
   	} else {
   		radio.trackInfoArtist = "";
   		radio.trackInfoAlbum = "";
   		radio.trackInfoYear = "";
   	}
   	radio.trackInfoShoutcast = "";
   	radio.trackInfoDescription = item.description;
   
   	radio.updateTrackInfoViews();
   
   	// The flag is set before refreshing.
   	radio.showingTrackInfo = true;
   	radio.refreshTrackInfo();
   
   	radio.showDialog(2); // show the Track Info dialog
   }
   // end TrackInfoCallback.onTrackInfo()
}

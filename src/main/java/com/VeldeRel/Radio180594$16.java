/*
 * Fills the owner's track-info fields from a looked-up TrackInfo and the item's own title and
 * description, then updates the views and shows dialog 2.
 */
package com.VeldeRel;

final class Radio180594$16 implements TrackInfoCallback {

	Radio180594$16(Radio180594 radio, AudioItem item) {
		owner = radio;
		item2 = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item2.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item2.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}

	final Radio180594 owner;
	final AudioItem item2;
}

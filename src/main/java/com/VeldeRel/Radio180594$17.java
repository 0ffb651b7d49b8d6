/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast left empty.
 */
package com.VeldeRel;

final class Radio180594$17 implements Runnable {

	Radio180594$17(Radio180594 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is refreshed before the fields are set, unlike the TrackInfo callback,
		// which refreshes afterwards.
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio180594 owner;
	final AudioItem item;
}

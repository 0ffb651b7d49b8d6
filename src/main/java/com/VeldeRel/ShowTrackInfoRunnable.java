/*
 * Fills the activity's track-info fields from an audio item's own title and description and blanks
 * the artist, album, year and stream fields. It then replaces the progress dialog with the
 * track-info dialog.
 */
package com.VeldeRel;

final class ShowTrackInfoRunnable implements Runnable {

	private final Radio180592 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(final Radio180592 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);	// progress dialog
		activity.dismissProgressDialog();
		activity.setupTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearTrackCache();
		activity.showingTrackInfo = true;
		activity.showDialog(2);	// track info dialog
	}//END: run()
}//END: ShowTrackInfoRunnable{}

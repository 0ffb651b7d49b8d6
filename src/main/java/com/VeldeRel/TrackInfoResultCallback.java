/*
 * Fills the activity's track-info fields from a lookup result plus the item's title and
 * description. It then shows the track-info dialog in place of the progress dialog.
 */
package com.VeldeRel;

final class TrackInfoResultCallback implements TrackInfoCallback {

	private final Radio180592 activity;
	private final AudioItem item;

	TrackInfoResultCallback(final Radio180592 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);	// progress dialog
		activity.dismissProgressDialog();
		activity.trackInfoTitle = item.title;

		// With no result, artist, album and year are set to empty strings, so values from an
		// earlier track are overwritten.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}//END: if (...)
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearTrackCache();
		activity.showingTrackInfo = true;
		activity.setupTrackInfoDialog();
		activity.showDialog(2);	// track info dialog
	}//END: onTrackInfo(.)
}//END: TrackInfoResultCallback{}

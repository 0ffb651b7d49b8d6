/*
 * Fills the track info fields of the Radio180602 instance after removing dialog 3. Title and
 * description come from the audio item, and artist, album and year come from the info. The
 * shoutcast field is cleared, track info is marked as showing, and dialog 2 is shown.
 */
package com.VeldeRel;

final class Radio180602$16 implements TrackInfoCallback {
	final Radio180602 this$0;
	final AudioItem audioItem;

	Radio180602$16(Radio180602 radio180602, AudioItem audioitem) {
		this.this$0 = radio180602;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Radio180602.access$5200(this$0);
		this$0.trackInfoTitle = audioItem.title;
		// A null info still shows the dialog, with artist, album and year blanked.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Radio180602.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio180602.access$5400(this$0);
		this$0.showDialog(2);
	}
}

/*
 * Shows dialog 2 with only the audio item's title and description, blanking artist, album, year
 * and shoutcast.
 */
package com.VeldeRel;

final class Radio180602$17 implements Runnable {
	final Radio180602 this$0;
	final AudioItem audioItem;

	Radio180602$17(Radio180602 radio180602, AudioItem audioitem) {
		this.this$0 = radio180602;
		this.audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio180602.access$5200(this$0);
		// Unlike the info callback, access$5400 is called here before the fields are filled.
		Radio180602.access$5400(this$0);
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Radio180602.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

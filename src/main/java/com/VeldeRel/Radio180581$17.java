package com.VeldeRel;

/**
 * Shows just the local track info of the item
 */
final class Radio180581$17 implements Runnable
{
	final Radio180581 radio;
	final AudioItem item;
	
	Radio180581$17(Radio180581 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		radio.removeDialog(3); // cancel the dialog now that we've got a
		// result
		radio.resetTrackInfo();
		radio.refreshTrackInfo();
		// Only the item's own title and description are shown. The fields filled from fetched info
		// stay empty.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

/*
 * Shows dialog 2 after removing dialog 3, with only the item's title and description set and the
 * artist, album, year and shoutcast fields empty. Unlike the callback path, access$5400 runs here
 * before the fields are filled.
 */
package com.VeldeRel;

// Shows the track information dialog with only the item's own title and description
	final class Radio180587$17
		implements Runnable
	{

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			Radio180587.access$5200(radio);
			Radio180587.access$5400(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio180587.access$5000(radio);
			radio.trackInfoShowing = true;
			radio.showDialog(2);
		}

		final AudioItem item;
		final Radio180587 radio;

		Radio180587$17(Radio180587 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

}

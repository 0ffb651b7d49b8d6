/*
 * Removes dialog 3, fills the radio's track info fields and shows dialog 2. The title and
 * description always come from the item. Artist, album and year come from the result, or are set
 * empty when it is null, and the shoutcast field is always cleared.
 */
package com.VeldeRel;

// Shows the pop-up dialog with the retrieved track information
	final class Radio180587$16
		implements TrackInfoCallback
	{

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			radio.removeDialog(3);
			Radio180587.access$5200(radio);
			radio.trackInfoTitle = item.title;
			if (trackInfo != null)
			{
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio180587.access$5000(radio);
			radio.trackInfoShowing = true;
			Radio180587.access$5400(radio);
			radio.showDialog(2);
		}
		
		final AudioItem item;
		final Radio180587 radio;
		
		Radio180587$16(Radio180587 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

}

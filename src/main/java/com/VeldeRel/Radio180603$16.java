/*
 * Fills the owner's track info fields from a lookup result and shows dialog 2 in place of dialog
 * 3. The title and description always come from the stored audio item.
 */
package com.VeldeRel;

final class Radio180603$16 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		final Radio180603 radio = this.owner;
		final AudioItem audioItem = this.item;
		radio.removeDialog(3);
        // Old values are reset before the new ones are set and refreshTrackInfoViews runs.
        Radio180603.resetTrackInfo(radio);

        radio.trackInfoTitle = audioItem.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            // With no info, artist, album and year are blank rather than left from an earlier
            // track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio180603.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;

        Radio180603.stopRefreshSpinner(radio);
        radio.showDialog(2);
	}
	
    Radio180603$16(Radio180603 owner, AudioItem audioItem)
    {
    	this.owner = owner;
    	this.item = audioItem;
    }
	
	private final Radio180603 owner;
	private final AudioItem item;
}

/*
 * Fills the track-info fields of Radio180604 from a TrackInfo and the audio item given at
 * construction, using empty artist, album and year when the info is null, then shows dialog 2 in
 * place of dialog 3.
 */
package com.VeldeRel;

final class Radio180604$16 implements TrackInfoCallback
{
	final Radio180604 this$0;
	final AudioItem val$audioItem;
	
	Radio180604$16(
			Radio180604 radio180604, 
			AudioItem audioitem)
	{
		this$0 = radio180604;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and old track info cleared before the new fields are set, so nothing
		// from an earlier item remains.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$audioItem.title;
		if (null != trackInfo)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} 
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}

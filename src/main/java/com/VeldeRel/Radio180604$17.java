/*
 * Shows dialog 2 for the audio item given at construction using only its title and description,
 * with every other track-info field left empty, after removing dialog 3.
 */
package com.VeldeRel;

final class Radio180604$17 implements Runnable
{
	final Radio180604 this$0;
	final AudioItem val$audioItem;
	
	Radio180604$17(
			Radio180604 radio180604, 
			AudioItem audioItem)
	{
		this$0 = radio180604;
		val$audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Same steps as the track-info callback but without lookup data, and the dialog is
		// prepared before the fields are filled.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

/*
 * Shows track info for the stored audio item when no lookup data is used. It fills in only the
 * title and description, blanks the other fields, and swaps dialog 3 for dialog 2.
 */
package com.VeldeRel;

final class Radio180603$17 implements Runnable
{

    @Override
    public final void run() {
    	final Radio180603 radio = this.owner;
    	final AudioItem audioItem = this.item;
    	
        radio.removeDialog(3);
        Radio180603.resetTrackInfo(radio);
        Radio180603.stopRefreshSpinner(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio180603.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio180603$17(Radio180603 owner, AudioItem audioItem)
    {
    	this.owner = owner;
    	this.item = audioItem;
    }

	private final Radio180603 owner;
	private final AudioItem item;
}

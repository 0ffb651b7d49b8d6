/*
 * Receives the result of a live stream info download for one owner and audio item. On success it
 * passes the info and the stored item to Radio180603.showTrackInfo.
 */
package com.VeldeRel;

final class Radio180603$15 implements LiveStreamInfoTask.DownloadListener {

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
    {
		final Radio180603 radio = this.owner;
		final AudioItem audioItem = this.item;
		Radio180603.showTrackInfo(radio,
             audioItem,
             streamInfo);
    }

    @Override
	public final void onError(String html, int reason)
    {
    	// Only reasons -3 and -1 keep the returned html in the owner's lastBadHtml. Every other
    	// reason is ignored.
    	switch(reason)
    	{
    	case -3:
    	case -1:
    		this.owner.lastBadHtml = html;
    		break;
    	default:
    		break;
    	}
    }
	
        Radio180603$15(Radio180603 owner, AudioItem audioItem)
        {
        	this.owner = owner;
        	this.item = audioItem;
        }

	private final Radio180603 owner;
	private final AudioItem item;
    }

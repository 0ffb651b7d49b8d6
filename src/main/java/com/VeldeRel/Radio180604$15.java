/*
 * Callback for a track lookup that passes a result, with the audio item given at construction, to
 * Radio180604.showTrackInfo and keeps the error text for certain error codes.
 */
package com.VeldeRel;

final class Radio180604$15 implements TrackLookup.TrackCallback
{
	final Radio180604 this$0;
	final AudioItem val$audioItem;
	
	Radio180604$15(
			Radio180604 radio180604, 
			AudioItem audioitem)
	{
		this$0 = radio180604;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void onTrackResult(TrackResult trackResult)
	{
		// The audio item is the one fixed at construction, so the result is shown for the item
		// that started the lookup.
		this$0.showTrackInfo(
			val$audioItem, 
			trackResult);
	}
	
	@Override
	public final void onTrackError(
		String s, 
		int httpStatusCode)
	{
		// only the codes -3 and -1 keep the response text
		if (httpStatusCode == -3 || httpStatusCode == -1)
			this$0.lastBad7Html = s;
	}
}

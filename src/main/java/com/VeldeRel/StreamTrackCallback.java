/*
 * Passes stream track lookups for one audio item back to the activity. Results are forwarded along
 * with the item; errors with status code -1 or -3 record the failing URL, and any other code is
 * ignored.
 */
package com.VeldeRel;

final class StreamTrackCallback implements TrackCallback {

	private final Radio180592 activity;

	private final AudioItem item;

	StreamTrackCallback(final Radio180592 owner, final AudioItem item) {

		this.activity = owner;
		this.item = item;
	}

	@Override
	public void onTrackResult(final TrackResult result) {

		activity.onStreamTrackResult(item,
									 result);
	}

	@Override
	public void onTrackError(final String url, final int statusCode) {
	
		switch (statusCode) {
			case -3:
				// Fall through...
			case -1:
				activity.lastFailedUrl = url;
				break;
			default:
				break;
		}//END: switch
	}//END: onTrackError(.)
}//END: StreamTrackCallback{}

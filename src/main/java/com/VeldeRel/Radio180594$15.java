/*
 * Passes a track lookup's result to the owning activity for the item captured at construction, and
 * keeps the error HTML for some request types.
 */
package com.VeldeRel;

final class Radio180594$15 implements TrackLookup.TrackCallback {

	Radio180594$15(Radio180594 radio, AudioItem item) {
		owner = radio;
		item2 = item;
	}

	@Override
	public void onTrackResult(TrackResult trackResult) {
		owner.showTrackInfo(item2, trackResult);
	}

	@Override
	public void onTrackError(String htmlCode, int requestType) {
		// Only request types -3 and -1 store the HTML on the owner; any other type leaves
		// lastBadHtml as it was.
		switch (requestType) {
			case -3: 
			case -1: 
				owner.lastBadHtml = htmlCode;
				break;
			default:
				// Do nothing
				break;
		}
	}

	final Radio180594 owner;
	final AudioItem item2;
}

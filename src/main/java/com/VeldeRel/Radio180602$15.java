/*
 * Receives the track lookup outcome for one audio item, passing a result to access$3100 together
 * with the item. On error ids -3 or -1 it keeps the returned html in lastBadHtml and ignores other
 * errors.
 */
package com.VeldeRel;

final class Radio180602$15 implements TrackLookup.TrackCallback {
	final Radio180602 this$0;
	final AudioItem audioItem;

	Radio180602$15(Radio180602 radio180602, AudioItem audioitem) {
		this.this$0 = radio180602;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackResult(TrackResult trackresult) {
		Radio180602.access$3100(this$0, audioItem, trackresult);
	}

	@Override
	public final void onTrackError(String html, int id) {
		if (id == -3 || id == -1) {
			this$0.lastBadHtml = html;
		}
	}
	
}

/*
 * Listener for a stream-info download about one audio item: a result is passed to
 * Radio180595.showTrackInfo for that item, and error codes -1 and -3 store the returned HTML on
 * the activity.
 */
package com.VeldeRel;

final class Radio180595$15
implements LiveStreamInfoTask.DownloadListener {

	final Radio180595 Radio180595$this;
	final AudioItem item;

	@Override
	public final void onError(String lastHtml, int resultCode) {
		// Any other result code is ignored.
		switch(resultCode) {
		case -1:
		case -3: 
			Radio180595$this.lastHtml = lastHtml;
			return;
		}
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		Radio180595.showTrackInfo(Radio180595$this, item, streamInfo);
	}

	Radio180595$15(Radio180595 radio, AudioItem audioitem) {
		Radio180595$this = radio;
		item = audioitem;
	}


}

/*
 * Passes the stream info fetched for one audio item to the activity's track info display, and
 * keeps the returned HTML for certain error codes.
 */
package com.VeldeRel;

/**
 * FetchStreamInfo got a result, or text with an error code
 */
final class Radio180581$15 implements FetchStreamInfo.DownloadListener
{
	final Radio180581 radio;
	final AudioItem item;

	Radio180581$15(Radio180581 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Only error codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
		if (error == -3 || error == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}

/*
 * Passes a finished stream info download for one item to Radio180587 through access$3100. On
 * error, only codes -3 and -1 store the message in the radio's lastBadHtml; all other codes are
 * ignored.
 */
package com.VeldeRel;

// Receives the result of a stream info download
	final class Radio180587$15
		implements StreamInfoDownloader.DownloadListener
	{

		@Override
		public final void onDownloaded(final StreamInfo streamInfo)
		{
			Radio180587.access$3100(radio, item, streamInfo);
		}

		@Override
		public final void onError(final String s, final int i)
		{
			switch (i)
			{
			default:
				return;

			case -3: 
			case -1: 
				radio.lastBadHtml = s;
				break;
			}
		}

		final Radio180587 radio;
		
	final AudioItem item;
	
	Radio180587$15(Radio180587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}

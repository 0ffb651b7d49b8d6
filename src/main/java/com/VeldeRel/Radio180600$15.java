/*
 * Forwards stream-info download callbacks for one AudioItem to its Radio180600, and keeps the HTML
 * from statuses -3 and -1 in radio.lastHtml.
 */
package com.VeldeRel;

final class Radio180600$15 implements StreamInfoDownloader.DownloadListener {
	final Radio180600 radio;
    final AudioItem item;

    Radio180600$15(final Radio180600 arg1, final AudioItem item) {
        radio = arg1;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Radio180600.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onStatus(final String html, final int status) {
        if(status == -3 || status == -1)
        	radio.lastHtml = html;
    }
}

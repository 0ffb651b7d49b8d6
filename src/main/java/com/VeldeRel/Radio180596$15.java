/*
 * Forwards downloaded stream info, with the captured audio item, to a Radio180596 helper; on error
 * it records the HTML only for some codes.
 */
package com.VeldeRel;

final class Radio180596$15 implements StreamInfoDownloader.DownloadListener {
    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        Radio180596.access$3100(this.radio, this.item, streamInfo);
    }

    @Override
    public final void onError(final String html, final int rc) {
        // Codes -3 and -1 share one branch; any other code leaves lastBadHtml unchanged.
        switch (rc) {
        case -3:
        case -1:
            this.radio.lastBadHtml = html;
        }
    }

    final Radio180596 radio;
    private final AudioItem item;

    Radio180596$15(final Radio180596 radio2, final AudioItem val$item) {
        super();
        this.radio = radio2;
        this.item = val$item;
    }
}

/*
 * Tied to one screen and one audio item: track data goes on to showTrackInfo, and error types -3
 * and -1 keep the returned HTML on the screen while other types are ignored.
 */
package com.VeldeRel;

final class Radio180583$15 implements LiveStreamInfoTask.DownloadListener {
    final Radio180583 Radio180583_this;
    final AudioItem item;
    
    Radio180583$15(Radio180583 radio, AudioItem audioItem) {
        Radio180583_this = radio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackData(final TrackResult tr) {
        Radio180583_this.showTrackInfo(item, tr);
    }

    @Override
    public final void onTrackError(String html, int errorType) {
        switch (errorType) {
        case -3:
        case -1:
            Radio180583_this.lastBadHtml = html;
            break;            
        }
    }
}

/*
 * Listens to a live-stream info download for one AudioItem: a StreamInfo result is passed with
 * that item to Radio180589.showTrackInfo, while error codes -1 and -3 store the message in
 * lastBadHtml and any other code is ignored.
 */
package com.VeldeRel;

final class Radio180589$15
        implements LiveStreamInfoTask.DownloadListener
{
    final Radio180589 this$0;
    final AudioItem val$audioItem;

    Radio180589$15(Radio180589 param,  AudioItem audioItem)
    {
        this.this$0 = param;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int code)
    {
        switch (code)
        {
            case -1:
            case -3:
                this.this$0.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Radio180589.showTrackInfo(this.this$0, this.val$audioItem, streamInfo);
    }
}

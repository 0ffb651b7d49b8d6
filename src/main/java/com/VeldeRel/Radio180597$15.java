package com.VeldeRel;

// Referenced classes of package com.VeldeRel:
//            Radio180597, AudioItem, StreamInfo

final class Radio180597$15
    implements StreamInfoDownloader.DownloadListener
{

    /**
     * Hands the stream info to the activity together with the item captured when this listener was
     * created.
     */
    @Override
    public final void onDownloaded(StreamInfo streaminfo)
    {
        Radio180597.access$3100(outer, item, streaminfo);
    }

    @Override
    public final void onFailed(String response, int errorCode)
    {
        // Only codes -3 and -1 keep the response in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (errorCode)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        outer.lastBadHtml = response;
    }

    Radio180597$15(Radio180597 radio180597, AudioItem audioitem)
    {
        outer = radio180597;
        item = audioitem;
    }

    private final Radio180597 outer;
    private final AudioItem item;

}

/*
 * Forwards downloaded live-stream info for one audio item to the outer activity's showTrackInfo.
 * On error, it keeps the response text in lastBadHtml only for codes -1 and -3. Code -2 and any
 * other code are ignored.
 */
package com.VeldeRel;

// Referenced classes of package com.VeldeRel:
//            Radio180597, AudioItem, StreamInfo

final class LiveStreamInfodoinbackgroundcallback
    implements LiveStreamInfoTask.DownloadListener
{

    @Override
    public final void onDownloaded(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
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

    LiveStreamInfodoinbackgroundcallback(Radio180597 radio180597, AudioItem audioitem)
    {
        outer = radio180597;
        item = audioitem;
    }

    private final Radio180597 outer;
    private final AudioItem item;

}

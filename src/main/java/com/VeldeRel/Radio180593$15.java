/*
 * Receives the result of a stream-info lookup for one item and passes it to the radio's
 * showTrackInfo. On an error, only codes -3 and -1 store the error string in radio.lastBadHtml,
 * and other codes are ignored.
 */
package com.VeldeRel;

final class Radio180593$15 implements StreamInfoTask.TrackCallback
{

    final Radio180593 radio;
    final AudioItem item;

    Radio180593$15(Radio180593 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }
}

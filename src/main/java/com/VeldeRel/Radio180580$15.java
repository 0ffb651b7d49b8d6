/*
 * Receives stream-info download results for one AudioItem, passing the info to the activity and
 * keeping the HTML from certain failures.
 */
package com.VeldeRel;

final class Radio180580$15
  implements StreamInfoLoader.DownloadListener
{
  final Radio180580 this$0;
  final AudioItem val$a;

  Radio180580$15(Radio180580 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  /**
   * Only codes -1 and -3 store the HTML in lastBadHtml; any other code is ignored.
   */
  public final void onFailure(String html, int code)
  {
    switch (code)
    {
    case -1:
    case -3:
      this$0.lastBadHtml = html;
    }
  }

  public final void onStreamInfo(StreamInfo streamInfo)
  {
    Radio180580.access$3100(this$0, val$a, streamInfo);
  }
}

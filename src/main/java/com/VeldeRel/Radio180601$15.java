/*
 * Download listener tied to one radio screen and track item: a successful download is shown as
 * that item's track info, and error codes -3 and -1 keep the response HTML in radio.lastBadHtml.
 */
package com.VeldeRel;

final class Radio180601$15 implements StreamInfoDownloader.DownloadListener
{
  final AudioItem item;
  final Radio180601   radio;
  
  Radio180601$15(Radio180601 _radio, AudioItem _item)
  {
    radio = _radio;  item = _item;
  }

  @Override
  public final void onDownloaded(StreamInfo result)
  {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String responseHTML, int httpCode)
  {
    // Any other error code is ignored.
    switch (httpCode)
    {
      case -3:
      case -1:
        radio.lastBadHtml = responseHTML;
        break;
    }
  }
}

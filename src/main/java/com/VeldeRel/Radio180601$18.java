/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180601$18 implements Runnable
{
  final Radio180601 radio;
  
  Radio180601$18(Radio180601 _radio)
  {
    radio = _radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

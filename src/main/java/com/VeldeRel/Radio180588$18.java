/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since duration 1
 * is Toast.LENGTH_LONG.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180588$18 implements Runnable {
  final Radio180588 this$0;

  Radio180588$18(Radio180588 paramRadio180588) {
    this$0 = paramRadio180588;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

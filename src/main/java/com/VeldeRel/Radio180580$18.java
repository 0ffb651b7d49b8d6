/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180580$18
  implements Runnable
{
  final Radio180580 this$0;

  Radio180580$18(Radio180580 activity)
  {
    this$0 = activity;
  }

  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

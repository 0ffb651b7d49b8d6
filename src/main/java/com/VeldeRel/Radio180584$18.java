/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180584$18
  implements Runnable
{
  final Radio180584 activity;

  Radio180584$18(Radio180584 paramRadio180584)
  {
    activity = paramRadio180584;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}

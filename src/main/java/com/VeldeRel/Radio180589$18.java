/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180589$18
        implements Runnable
{
    final Radio180589 this$0;

    Radio180589$18(Radio180589 param) {
        this.this$0 = param;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the screen
 * as the toast's context.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180583$18 implements Runnable {
    final Radio180583 Radio180583_this;
    
    Radio180583$18(Radio180583 radio) {
        Radio180583_this = radio;
    }
    
    @Override
    public final void run() {
        Radio180583_this.removeDialog(3);
        Toast.makeText(Radio180583_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180594$18 implements Runnable {

    Radio180594$18(Radio180594 radio) {
        owner = radio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio180594 owner;
}

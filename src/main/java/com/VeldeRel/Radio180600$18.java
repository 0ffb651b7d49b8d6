/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string resource.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180600$18 implements Runnable {
	final Radio180600 radio;

    Radio180600$18(final Radio180600 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

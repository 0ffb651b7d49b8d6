/*
 * Removes dialog 3 and shows a toast with the unable-to-get-track-info message.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180596$18 implements Runnable {
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio180596 radio;

    Radio180596$18(final Radio180596 radio2) {
        super();
        this.radio = radio2;
    }
}

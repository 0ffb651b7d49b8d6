/*
 * Closes dialog 3 and shows a toast saying that track information could not be retrieved.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180593$18
    implements Runnable
{

    final Radio180593 radio;

    Radio180593$18(Radio180593 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

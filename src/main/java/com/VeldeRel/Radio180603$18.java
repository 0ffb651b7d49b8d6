/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180603$18 implements Runnable
{

    @Override
    public final void run() {
    	final Radio180603 radio = this.owner;
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio180603$18(Radio180603 owner)
    {
    	this.owner = owner;
    }

	private final Radio180603 owner;
}

package com.VeldeRel;

import android.widget.Toast;

/**
 * Track info not fetched, display the error
 */
final class Radio180581$18 implements Runnable
{
	final Radio180581 radio;
	
	Radio180581$18(Radio180581 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Shown with the activity as the context after the waiting dialog is removed.
		radio.removeDialog(3); // cancel the dialog now that we've got a
										// result
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

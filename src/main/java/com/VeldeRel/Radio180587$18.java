package com.VeldeRel;

import android.widget.Toast;

// Reports that the track info could not be retrieved
	final class Radio180587$18
		implements Runnable
	{

		@Override
		public final void run()
		{
			// Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		}

		final Radio180587 radio;

		Radio180587$18(Radio180587 radio) {
			this.radio = radio;
		}
}

/*
 * Clears the progress dialog and shows a long toast saying that track info could not be obtained.
 */
package com.VeldeRel;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Radio180592 activity;

	TrackInfoErrorRunnable(final Radio180592 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);	// progress dialog
		Toast.makeText(activity,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}//END: run()
}//END: TrackInfoErrorRunnable{}

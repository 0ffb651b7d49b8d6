/*
 * Removes dialog 3 and shows a toast built from the unable_to_get_track_info string.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180602$18 implements Runnable {
	final Radio180602 this$0;

	Radio180602$18(Radio180602 radio180602) {
		this.this$0 = radio180602;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

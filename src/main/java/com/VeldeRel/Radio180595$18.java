/*
 * Runnable that removes dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180595$18
implements Runnable {

	final Radio180595 Radio180595$this;

	@Override
	public final void run() {
		Radio180595$this.removeDialog(3);
		int i = R.string.unable_to_get_track_info;
		Toast.makeText(Radio180595$this, i, Toast.LENGTH_LONG).show();
	}

	Radio180595$18(Radio180595 radio) {
		Radio180595$this = radio;
	}
}

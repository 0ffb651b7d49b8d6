/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.VeldeRel;

import android.widget.Toast;

final class Radio180604$18 implements Runnable
{
	final Radio180604 this$0;
	
	Radio180604$18(Radio180604 radio180604)
	{
		this$0 = radio180604;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

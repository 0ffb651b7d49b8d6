package com.VeldeRel;

import android.widget.Toast;

/**
 * Action for display a toast that it was unable to get track info about loaded stream.
 */
final class UnableToGetInfoToast
	implements Runnable
{
	final Radio180598 owner;

	/**
	 * 
	 * @param owner 
	 */
	UnableToGetInfoToast(
		final Radio180598 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// The owner is passed as the Context for the toast. Dialog 3 is removed first so it does
		// not stay up behind the message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}

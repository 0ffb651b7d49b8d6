package com.VeldeRel;

/**
 * Action for the track-info progress dialog when it has no item to fetch: removes the dialog, so
 * the track-info state is cleared instead of waiting for a fetch that never starts.
 */
final class ClearTrackInfoRunnable implements Runnable
{
	final Radio180579 owner;

	/**
	 * @param owner
	 */
	ClearTrackInfoRunnable(
		final Radio180579 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
	}
}

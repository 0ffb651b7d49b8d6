package com.VeldeRel;

/**
 * Receives the result of downloading stream info for an audio item.
 */
final class StreamInfoListener
	implements LiveStreamInfoTask.DownloadListener
{
	final Radio180579 owner;
	private final AudioItem item;

	/**
	 * @param owner
	 * @param item
	 */
	StreamInfoListener(
		final Radio180579 owner,
		final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Called on successfully downloading stream info.
	 * 
	 *  @param streamInfo
	 */
	@Override
	public final void onDownloaded(
		final StreamInfo streamInfo)
	{
		// Passes along the item this listener was created for, so the owner knows which item the
		// info belongs to.
		owner.onStreamInfoDownloaded(item, streamInfo);
	}

	/**
	 * Called if downloading of stream info resulted in an error.
	 * 
	 * @param errorText
	 * @param errorCode
	 */
	@Override
	public final void onError(
		final String errorText,
		final int errorCode)
	{
		// Only codes -3 and -1 keep the error text. All other codes are ignored.
		if ((errorCode == -3)
			|| (errorCode == -1))
		{
			owner.lastBadHtml = errorText;
		}
	}
}

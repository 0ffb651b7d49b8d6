package com.VeldeRel;

/**
 * Action for removing dialog about track info and to display track info about loaded
 * stream.
 */
final class TrackInfoFallback implements Runnable
{
	private final AudioItem item;
	final Radio180579 owner;

	/**
	 * @param owner
	 * @param item
	 */
	TrackInfoFallback(
		final Radio180579 owner,
		final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same fields as TrackInfoListener with no track info. Artist, album and year are blanked
		// so earlier values don't show.
		owner.removeDialog(3);
		owner.afterTrackInfoWait();
		// Here beforeTrackInfoDialog runs before the fields are set.
		owner.beforeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

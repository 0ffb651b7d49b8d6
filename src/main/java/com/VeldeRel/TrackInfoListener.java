package com.VeldeRel;

/**
 * Receives track info and shows it in the track info dialog.
 */
final class TrackInfoListener
	implements TrackInfoCallback
{
	final Radio180579 owner;
	private final AudioItem item;

	/**
	 * @param owner 
	 * @param item
	 */
	TrackInfoListener(
		final Radio180579 owner,
		final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * @param trackInfo track info, or <code>null</code>
	 */
	@Override
	public final void onTrackInfo(
		final TrackInfo trackInfo)
	{
		// Removes dialog 3 before filling the fields and showing dialog 2.
		owner.removeDialog(3);
		owner.afterTrackInfoWait();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result clears the fields, so no values from an earlier item are shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		// Set before showDialog so the owner knows track info is on screen while the dialog is
		// built.
		owner.showingTrackInfo = true;
		owner.beforeTrackInfoDialog();
		owner.showDialog(2);
	}
}

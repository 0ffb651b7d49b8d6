package com.VeldeRel;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: title, album, artist and year. A tag the file does not have is
 * <code>null</code>.
 */
public class TrackInfo {

	public final String title;
	public final String album;
	public final String artist;
	public final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}

package com.VeldeRel;

/**
 * Receives the result of an {@link AssetInfoTask} or a {@link RemoteInfoTask} on the main thread.
 */
public interface TrackInfoCallback {

	/**
	 * @param trackInfo the file's tags, or <code>null</code> when they could not be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}

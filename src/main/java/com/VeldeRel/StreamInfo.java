package com.VeldeRel;

/**
 * The status of a SHOUTcast v1 server as its 7.html page reports it: listener counts, whether a
 * source is on air, the bitrate and the song playing now.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Listeners connected now. */
	public final int currentListeners;
	/** 1 while a source is on air, 0 otherwise. */
	public final int status;
	/** Most listeners connected at one time. */
	public final int peakListeners;
	/** Most listeners the server accepts. */
	public final int maxListeners;
	/** Different listener addresses. */
	public final int uniqueListeners;
	/** Stream bitrate in kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one object that stands for "no stream info"; screens compare with it by reference.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song playing now, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}

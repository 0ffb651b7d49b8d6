package com.VeldeRel;

/**
 * Where the player takes its audio from. The screens read it from the preferences on every start.
 */
public enum PlaybackSource {
	/** Tracks are played from their own address (asset, remote file or live stream). */
	STREAM
}

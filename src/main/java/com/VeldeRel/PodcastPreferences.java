package com.VeldeRel;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's playback settings from the default shared preferences.
 */
public class PodcastPreferences {

	private static final String KEY_PLAYBACK_SOURCE = "playback_source";

	/** The playback source set in the preferences, STREAM when none is set. */
	public static PlaybackSource getPlaybackSource(Context context) {
		return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYBACK_SOURCE, PlaybackSource.STREAM.name()));
	}
}

/*
 * Robolectric tests for Playlist. expand() builds a playlist whose first track is a stream, second
 * a remote file and the rest assets. The tests save it with PlaylistLoader and load it back, load
 * a file that does not exist, and step through the tracks under each repeat and shuffle mode.
 */
package com.VeldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist expand(int tracks) {
		String[] files = new String[tracks], titles = new String[tracks],
				descriptions = new String[tracks], types = new String[tracks];

		for (int i = 0; i < tracks; i++) {
			files[i] = i == 0 ? "http://localhost:8000/test" : i == 1 ? "http://localhost/" + i + ".mp3" : i + ".mp3";
			titles[i] = "Track " + i;
			descriptions[i] = "About " + i;
			types[i] = i == 0 ? "stream" : i == 1 ? "remote" : "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio", "Radio/radio_playlist");

		expander.description = "A station";
		return expander.expand(files, titles, descriptions, types).build();
	}

	@Test
	public void expandedPlaylistSavedAndLoadedKeepsItsItems() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = expand(3);
		// Taken before saving, so the loaded timestamp must fall between this time and the end of
		// the load.
		long before = System.currentTimeMillis();

		new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.createPlaylist(context);

		assertFalse(loader.hasFailed());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		// The loaded copy passes matches() against the original but not isEqualTo(), so the two
		// checks compare different things.
		assertTrue(loaded.matches(playlist) && !loaded.isEqualTo(playlist));
		assertEquals(playlist.size(), loaded.size());
		for (int i = 0; i < playlist.size(); i++) {
			assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
		}
		assertEquals("Radio/radio_playlist", loaded.folder);
		assertEquals("A station", loaded.description);
		assertTrue(loaded.getItem(0).type.isLiveStream() && loaded.getItem(0).hasShareableUrl());
		assertTrue(loaded.getItem(1).isDownloadable() && !loaded.getItem(1).type.isLiveStream());
		assertTrue(loaded.getItem(2).isAsset() && !loaded.getItem(2).isDownloadable());
	}

	@Test
	public void loadingMissingFileThrowsFileNotFound() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

		try {
			loader.load(RuntimeEnvironment.getApplication(), "no_such_playlist.json");
			fail();
		} catch (FileNotFoundException e) {
			// hasFailed() is already true when load() throws for a missing file.
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleModes() {
		Playlist playlist = expand(4);

		// Sequential, repeat off: stops at either end.
		playlist.previous();
		// With repeat off, previous() from index 0 stays at 0.
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// With repeat off, next() from the last index, 3, stays at 3.
		assertEquals(3, playlist.getCurrentIndex());

		// Repeat all: wraps around both ways.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());

		// Repeat one track: a finished track stays current, the user still moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		// Under ONE_TRACK an AUTOMATIC advance keeps index 3, while a MANUAL one from 2 moves to
		// 3.
		assertEquals(3, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, playlist.getCurrentIndex());

		// Shuffle: every track once per round, previous goes back the same way.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> visited = new HashSet<>();
		int[] order = new int[4];
		// Records the four positions visited in one shuffled round; only three next() calls are
		// made, so order[3] is the position the round ends on.
		for (int i = 0; i < 4; i++) {
			order[i] = playlist.getCurrentIndex();
			visited.add(order[i]);
			if (i < 3) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
			}
		}
		assertEquals(4, visited.size());
		// Walking back from order[3] with previous() must retrace order[2], order[1] and order[0].
		for (int i = 3; i > 0; i--) {
			playlist.previous();
			assertEquals(order[i - 1], playlist.getCurrentIndex());
		}
	}
}

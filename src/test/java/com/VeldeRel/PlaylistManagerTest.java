/*
 * Runs Radio180589_PlaylistManager the way a screen does, with one intent per request, each
 * handled synchronously by a fresh service built by Robolectric. A receiver collects the manager's
 * local broadcasts, and actions() reduces them to the last part of their action names. status()
 * reads back the status the manager keeps. The manager's current playlist is static state, so
 * tests set or clear it between requests to choose whether a request works from memory or from the
 * saved file.
 */
package com.VeldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio180589's playlist manager run as the screen runs it: one intent per request. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Written to the app's files directory by the expand request and read back by the load
     * request.
     */
    private static final String FILE = "Radio180589_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(Radio180589_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Radio180589_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Radio180589_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Radio180589_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Radio180589_PlaylistManager.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, and the following idle delivers the
        // broadcasts queued on the main looper.
        Robolectric.buildIntentService(Radio180589_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so an action ending in ".PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED"; an action with no dot is kept whole, because -1 + 1 is 0.
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return result;
    }

    private PlaylistStatus status() {
        return Radio180589_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandSavesThePlaylistThatLoadAndSaveThenUse() {
        // An empty playlist with the station's id is made current before expanding.
        Radio180589_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Radio180589", "Radio180589").build());
        Intent expand = new Intent(Radio180589_PlaylistManager.ACTION_EXPAND)
                .putExtra(Radio180589_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio180589_track_files)
                .putExtra(Radio180589_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio180589_track_titles)
                .putExtra(Radio180589_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio180589_track_descriptions)
                .putExtra(Radio180589_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio180589_track_types)
                .putExtra(Radio180589_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Radio180589_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        handle(expand);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Clearing the current playlist makes the load request take its playlist from the saved
        // file.
        Radio180589_PlaylistManager.setCurrentPlaylist(null);
        handle(Radio180589_PlaylistManager.buildLoadIntent(app, FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        // A completed load leaves the status FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Radio180589_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio180589", loaded.id);
        // The station's resource arrays yield a single track, a live stream at the local port 8000
        // address.
        assertEquals(1, loaded.size());
        assertEquals("http://localhost:8000/radio180589", loaded.getItem(0).uri);
        assertTrue(loaded.getItem(0).type.isLiveStream());

        // A save request with only a filename writes the current playlist, here the loaded one,
        // under the new name.
        handle(new Intent(Radio180589_PlaylistManager.ACTION_SAVE)
                .putExtra(Radio180589_PlaylistManager.EXTRA_FILENAME, "copy.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions());
        assertTrue(new File(app.getFilesDir(), "copy.json").isFile());
    }

    /** No saved file: the screen is told to expand instead. */
    @Test
    public void loadWithoutAFileReportsNotFound() {
        handle(Radio180589_PlaylistManager.buildLoadIntent(app, "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        // With no file the manager broadcasts PLAYLIST_NOT_LOADED and records NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    /** CANCEL acts in onStartCommand, on the main thread, while a request may be running. */
    @Test
    public void cancelTurnsTheNextLoadIntoACancelledOne() {
        Radio180589_PlaylistManager manager = Robolectric.buildIntentService(
                Radio180589_PlaylistManager.class).create().get();
        // Both calls go to the same manager instance, so the cancel set by onStartCommand is still
        // in force when the load request is handled next.
        manager.onStartCommand(new Intent(Radio180589_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(Radio180589_PlaylistManager.buildLoadIntent(app, FILE));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled load sends only ERROR, with no PLAYLIST_LOADED, and records
        // CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}

/*
 * Runs one set of Robolectric checks against each station screen class, with one parameterized run
 * per class listed in stations(). Each check opens the screen through a fresh StationHost and acts
 * on it by clicks, options items or context items. It then calls host.run() and reads the screen,
 * the playback service, the cache service or the saved playlist file. Several checks first let the
 * screen save its playlist JSON, rewrite that file by plain text replacement and open it again,
 * which points entries at local test servers or changes their type.
 */
package com.VeldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.VeldeRel.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every station screen, run as the launcher starts it. A station joins with one line
 * in {@link #stations()}; its arrays, manager and files are found by the screen's class name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /**
     * Each run is named from its single argument, the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each inner array is one run's constructor arguments, so every row must hold exactly one
        // Activity class.
        return Arrays.asList(new Object[][] {
                {Radio180579.class},
                {Radio180580.class},
                {Radio180583.class},
                {Radio180584.class},
                {Radio180587.class},
                {Radio180588.class},
                {Radio180589.class},
                {Radio180592.class},
                {Radio180593.class},
                {Radio180594.class},
                {Radio180595.class},
                {Radio180597.class},
                {Radio180598.class},
                {Radio180600.class},
                {Radio180601.class},
                {Radio180603.class},
                {Radio180604.class},
        });
    }

    private final Class<? extends Activity> screen;
    /**
     * The simple name, such as "Radio180579", is the prefix of the resource arrays and of the
     * playlist file name.
     */
    private final String name;
    /**
     * Replaced before every test, so no service or screen state carries over between tests.
     */
    private StationHost host;

    public StationScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
        this.name = screen.getSimpleName();
    }

    @Before
    public void setUp() {
        // Every data source the media player shadow sees gets a duration of 3600000 ms (one hour)
        // and no preparation delay, so playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new StationHost();
    }

    private String[] array(Activity activity, String suffix) {
        // Builds the resource name from the class name, e.g. "Radio180579" with "titles" gives the
        // array "Radio180579_track_titles"; if no such array exists, getIdentifier gives 0 and
        // getStringArray throws.
        return activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(name + "_track_" + suffix, "array", activity.getPackageName()));
    }

    private File playlistFile(Activity activity) {
        // The saved playlist lives in the app's files directory as "<simple name>_playlist.json",
        // e.g. "Radio180579_playlist.json".
        return new File(activity.getFilesDir(), name + "_playlist.json");
    }

    private static String rowTitle(Activity activity, int row) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // getChildAt counts only the child views the list has laid out, so a row must be on
        // screen; otherwise this gets null and the cast line throws.
        return ((TextView) rows.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static MenuItem option(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        // Calls the screen's handler directly with the item taken from the shadow's options menu,
        // and returns that item so callers can check its action view afterwards.
        activity.onOptionsItemSelected(item);
        return item;
    }

    private static void contextItem(Activity activity, int group, int index) {
        // The int given to RoboMenuItem is the item id, and the group id is set separately, so
        // callers choose the handler's branch by group and id.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Opens the screen once so that it saves its playlist, edits the saved file (pairs of text
     * and its replacement) and opens the screen again, which loads the edited file.
     */
    private ActivityController<? extends Activity> reopenWithSavedPlaylist(String... replacements) throws Exception {
        ActivityController<? extends Activity> first = host.open(screen);
        File saved = playlistFile(first.get());
        // The first screen is taken down fully before the file is read, so the test edits the
        // playlist as that run left it.
        first.pause().stop().destroy();
        host.run();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Pairs are applied in order and String.replace changes every occurrence, e.g.
        // ("localhost:8000", "localhost:51234") rewrites all entries on that host; an odd count
        // throws on the missing replacement.
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // A new screen of the same class over the same host reads the edited file.
        return host.open(screen);
    }

    /** The first run expands the arrays and saves them; a later run loads the file. */
    @Test
    public void opensWithTheStationsRowsAndKeepsThemAcrossRuns() throws Exception {
        Activity activity = host.open(screen).get();
        String[] titles = array(activity, "titles");
        // One row per entry of the titles array shows that the first run built the list from the
        // arrays.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(activity, 0));
        assertTrue(playlistFile(activity).exists());

        // A changed file shows on the next run, so the rows come from the file.
        Activity again = reopenWithSavedPlaylist(titles[0], "Saved title").get();
        assertEquals("Saved title", rowTitle(again, 0));
    }

    /** The controls reach AudioService and follow its broadcasts. */
    @Test
    public void playPauseAndStopGoThroughThePlayer() {
        Activity activity = host.open(screen).get();
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        play.performClick();
        host.run();
        // After the click and host.run(), the service must be playing, and the title view must
        // show the first entry's title.
        assertTrue(host.audioService().isPlaying());
        assertEquals(array(activity, "titles")[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // While playing only pause is offered; the pause branch below checks the reverse.
        assertEquals(View.GONE, play.getVisibility());

        pause.performClick();
        host.run();
        assertTrue(host.audioService().isPaused());
        assertEquals(View.GONE, pause.getVisibility());

        activity.findViewById(R.id.stop).performClick();
        host.run();
        // Stop leaves the service with no track, not only paused.
        assertFalse(host.audioService().hasTrack());
    }

    /** A live stream's info shows the SHOUTcast server's status and song. */
    @Test
    public void trackInfoShowsTheStreamServersStatus() throws Exception {
        ShoutcastServer server = new ShoutcastServer(0, 64, 7, "Test song");
        server.start();
        try {
            Activity activity = reopenWithSavedPlaylist("localhost:8000", "localhost:" + server.getPort()).get();

            // The assertions below expect the context item with group 6 and id 0 to bring up the
            // track info dialog.
            contextItem(activity, 6, 0);
            host.run();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Test song"));
            String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains("online") && status.contains("64"));
        } finally {
            server.stop();
        }
    }

    /** A file's info shows the tags that the retriever reads from it. */
    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // Turning the saved entries' type from STREAM to REMOTE makes the info dialog read tags
        // through the retriever instead of asking a SHOUTcast server.
        Activity activity = reopenWithSavedPlaylist("\"STREAM\"", "\"REMOTE\"").get();
        // The shadow retriever answers only for a data source equal to the one registered, so the
        // key is built from the same file address with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(array(activity, "files")[0],
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");

        contextItem(activity, 6, 0);
        host.run();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tag artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    /** A remote track is downloaded into the cache and its file deleted (context menu). */
    @Test
    public void downloadAndDeleteGoThroughTheCache() throws Exception {
        // Binding to port 0 takes a free port; the backlog of 0 leaves its size to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declaring 1024 bytes and sending 1024 zero bytes lets the check below compare the
            // cached file's length with 1024.
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        server.start();
        try {
            // The station's entry becomes a remote file on the test server.
            String local = "localhost:" + server.getAddress().getPort();
            // Both pairs apply in one rewrite: entries move to the test server and become remote
            // files.
            Activity activity = reopenWithSavedPlaylist("localhost:8000", local, "\"STREAM\"", "\"REMOTE\"").get();
            // The address is derived exactly as the rewrite derived it, so the cache lookups below
            // use the same key the screen used.
            String url = array(activity, "files")[0].replace("localhost:8000", local);

            // Per the assertions, group 12 starts the download and group 19, below, deletes the
            // cached file.
            contextItem(activity, 12, 0);
            host.run();
            AudioCacheService cache = host.cacheService();
            File file = new File(cache.getCachedPath(url));
            assertTrue(cache.isCached(url));
            assertEquals(1024, file.length());

            contextItem(activity, 19, 0);
            host.run();
            assertFalse(file.exists());
        } finally {
            // A delay of 0 stops the server at once, even if exchanges are still open.
            server.stop(0);
        }
    }

    /** Refresh expands the playlist again with the refresh animation while it runs. */
    @Test
    public void refreshExpandsAgainWithTheAnimation() {
        Activity activity = host.open(screen).get();
        File saved = playlistFile(activity);
        // Deleting the saved file first means its return below can only come from the refresh;
        // assertTrue also checks it existed.
        assertTrue(saved.delete());
        MenuItem refresh = option(activity, R.id.refresh);
        // The expanded action view is the animation, seen before host.run() lets the refresh
        // finish, then collapsed again.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertTrue(saved.exists());
    }

    /** Shuffle and repeat reach the player's playlist. */
    @Test
    public void shuffleAndRepeatReachThePlayer() {
        Activity activity = host.open(screen).get();
        option(activity, R.id.shuffle_mode_on);
        // Both selections are made before one host.run(), so both must reach the service.
        option(activity, R.id.repeat_mode_all);
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getPlaylist().repeatMode);
    }

    /** The shuffle indicator turns shuffle off again, and repeat steps through its modes. */
    @Test
    public void indicatorsToggleShuffleAndStepRepeat() {
        Activity activity = host.open(screen).get();
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Each click must move to the next listed mode, so shuffle starts sequential and two
        // clicks return it there.
        for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[] {
                Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL }) {
            shuffle.performClick();
            host.run();
            assertEquals(mode, host.audioService().getShuffleMode());
        }
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Likewise repeat starts just before ONE_TRACK in its cycle, and three clicks bring it to
        // OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            repeat.performClick();
            host.run();
            assertEquals(mode, host.audioService().getPlaylist().repeatMode);
        }
    }

    /** Share, from the menu and the context menu, sends a text. */
    @Test
    public void shareSendsText() {
        Activity activity = host.open(screen).get();
        option(activity, R.id.share);
        contextItem(activity, 4, 0);
        // getNextStartedActivity takes started intents in order, so two reads cover the menu share
        // and the context share.
        for (int i = 0; i < 2; i++) {
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        }
    }

    /** Opens the screen on a saved playlist of three streams and plays the third (a row tap). */
    private ActivityController<? extends Activity> playThirdOfThree() throws Exception {
        // Replacing the closing "}]}" appends two stream entries after the saved one, assuming
        // that text appears once at the end of the JSON; the list then has three rows, and index 2
        // is the third.
        ActivityController<? extends Activity> controller = reopenWithSavedPlaylist("}]}",
                "},{\"uri\":\"http://localhost:8000/two\",\"type\":\"STREAM\"},"
                        + "{\"uri\":\"http://localhost:8000/three\",\"type\":\"STREAM\"}]}");
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        assertEquals("http://localhost:8000/three", host.audioService().getCurrentItem().uri);
        return controller;
    }

    private static boolean rowIsCurrent(Activity activity, int row) {
        // The current track's row is marked by the activated state, not by a separate view.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).isActivated();
    }

    /** A recreated screen keeps the playing track current, and next (repeat off) stays on it. */
    @Test
    public void recreatedScreenKeepsThePlayingTrack() throws Exception {
        ActivityController<? extends Activity> controller = playThirdOfThree();
        // recreate() swaps in a new activity instance, so the screen is read from controller.get()
        // afterwards.
        controller.recreate();
        host.run();
        Activity activity = controller.get();
        assertTrue(rowIsCurrent(activity, 2) && !rowIsCurrent(activity, 0));

        // With repeat off and the last track current, next must neither advance nor wrap to index
        // 0.
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("http://localhost:8000/three", host.audioService().getCurrentItem().uri);
        assertEquals(2, host.audioService().getPlaylist().getCurrentIndex());
    }

    /** The playback notification opens the playing screen, which keeps the track going. */
    @Test
    public void notificationOpensThePlayingScreen() throws Exception {
        // The screen is torn down while playing, leaving only the service and its foreground
        // notification.
        playThirdOfThree().pause().stop().destroy();
        host.run();
        // The notification's content intent is read from the PendingIntent shadow without sending
        // it.
        Intent tap = shadowOf(shadowOf(host.audioService()).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // setup() takes the new screen through create, start and resume with the notification's
        // intent, as a tap would.
        Activity activity = Robolectric.buildActivity(screen, tap).setup().get();
        host.run();
        // The service must still be playing the third stream, and the new screen must mark row 2
        // as current.
        assertTrue(host.audioService().isPlaying() && rowIsCurrent(activity, 2));
        assertEquals("http://localhost:8000/three", host.audioService().getCurrentItem().uri);
    }
}

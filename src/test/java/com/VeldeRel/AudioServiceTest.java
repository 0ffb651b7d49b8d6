/*
 * Robolectric tests that drive AudioService with start-command intents and check the local
 * broadcasts it sends in reply. setUp gives the media-player shadow two known addresses, registers
 * one receiver that collects every state, track and error broadcast, and creates the service.
 * send() starts the service with an action and a track index, then advances the main looper.
 * events() turns the collected broadcasts into short strings and empties the list, so each
 * assertion sees only what happened since the previous call.
 */
package com.VeldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by the intents the screens send, over a two-track playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Only these two addresses get media info in setUp, so any other address, like the unknown one
     * in the error test, cannot be opened by the player shadow.
     */
    private static final String FIRST = "http://localhost/first.mp3";
    private static final String SECOND = "http://localhost/second.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied by events().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(60000, 100) gives each track a 60 s duration and a 100 ms preparation delay;
        // send idles 200 ms to get past preparation, and the finishing tests idle 60000 ms to
        // reach the end of a track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(60000, 100));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The id "Radio180589" matters in the last test, where a play request names this id while
        // the service holds a playlist with another one.
        playlist = twoTracks("Radio180589", FIRST);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Only the first address varies; the second is always SECOND, both tracks are "remote", the
     * titles are "First" and "Second", and the descriptions are empty.
     */
    private static Playlist twoTracks(String id, String first) {
        return new Playlist.PlaylistExpander(id, id).expand(new String[] {first, SECOND},
                new String[] {"First", "Second"}, new String[] {"", ""},
                new String[] {"remote", "remote"}).build();
    }

    private void send(String action, int trackIndex) {
        controller.withIntent(new Intent(action).putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex))
                .startCommand(0, 1);
        // 200 ms of looper time covers the 100 ms preparation, so a play request has already
        // reached "Playing" when the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The states broadcast since the last call, and the track changes as "track N". */
    private List<String> events() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                result.add(intent.getStringExtra("com.VeldeRel.extra.STATE"));
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(intent.getAction())) {
                result.add("track " + intent.getIntExtra("com.VeldeRel.extra.TRACK_INDEX", -1));
            } else {
                // Anything that is neither a state nor a track change must be BROADCAST_ERROR, the
                // filter's only other action.
                result.add("error " + intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE"));
            }
        }
        // Clearing here is what makes each call report only the events since the previous call.
        broadcasts.clear();
        return result;
    }

    private static List<String> list(String... items) {
        List<String> result = new ArrayList<>();
        for (String item : items) {
            result.add(item);
        }
        return result;
    }

    @Test
    public void playsPausesSkipsAndStops() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // A first play sends the track change before "Preparing" and then "Playing".
        assertEquals(list("track 0", "Preparing", "Playing"), events());
        assertTrue(service.isPlaying());
        assertEquals("First", service.getNowPlayingText());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        // Resuming after a pause sends only "Playing" with no new track change or "Preparing";
        // "Paused" is left over from the pause request.
        assertEquals(list("Paused", "Playing"), events());

        send(service.getNextAction(), -1);
        assertEquals(list("track 1", "Preparing", "Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(SECOND, service.getCurrentItem().uri);

        send(service.getPreviousAction(), -1);
        assertEquals(list("track 0", "Preparing", "Playing"), events());

        send(service.getStopAction(), -1);
        assertEquals(list("Stopped"), events());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop no track is loaded, and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    /** A finished track is followed by the next; with repeat off the last one ends playback. */
    @Test
    public void finishedTracksAdvanceUntilTheEnd() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Discards the start-up events so that the next assertion sees only what completion
        // causes.
        events();
        // 60000 ms is exactly the track duration, so the first track completes and the service
        // moves on to track 1; the second wait finishes the last track, and with repeat off
        // playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(list("track 1", "Preparing", "Playing"), events());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(list("Stopped"), events());
    }

    @Test
    public void repeatOneTrackPlaysTheFinishedTrackAgain() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        // With ONE_TRACK, the completion of track 0 replays track 0 instead of moving to track 1.
        assertEquals(list("track 0", "Preparing", "Playing"), events());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        service.setPlaylist(twoTracks("Radio180589", "http://localhost/unknown.mp3"));
        send(service.getPlayAction(), 0);
        // "Stopped" is broadcast before the error, and the message is built from the track title
        // "First".
        assertEquals(list("Stopped", "error Unable to play First"), events());
    }

    /**
     * The play request of a finished download names its playlist and how to reload it: the
     * service sends the load request and starts the track once the manager has loaded the list.
     */
    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // The service holds a playlist with id "Radio180580", which differs from the PLAYLIST_ID
        // "Radio180589" in the request below.
        service.setPlaylist(twoTracks("Radio180580", FIRST));
        // The load request is wrapped in a PendingIntent; when the service sends it, the
        // application shadow records it as a started service.
        Intent load = new Intent("load", null, app, Radio180589_PlaylistManager.class);
        controller.withIntent(new Intent(service.getPlayAction())
                .putExtra("com.VeldeRel.extra.TRACK_INDEX", 1)
                .putExtra("com.VeldeRel.extra.PLAYLIST_ID", "Radio180589")
                .putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)))
                .startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("load", started.getAction());
        // The service waits, stopped, until the named playlist arrives.
        assertTrue(service.isStopped());

        // Handing over the loaded playlist lets the service carry out the earlier request for
        // track 1, which is why the current item is SECOND.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(SECOND, service.getCurrentItem().uri);
    }
}

/*
 * Runs SetRingtoneService twice under Robolectric. The first track is on a local HTTP server that
 * serves 512 zero bytes as audio/mpeg, and the second is a file address that does not exist. The
 * service answers through local broadcasts, which a receiver records. The test expects
 * RINGTONE_SET for the first and ERROR for the second, and a default alarm sound set afterwards.
 */
package com.VeldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A track becomes the alarm sound; a track that can't be read is answered with ERROR. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void setsTheTrackAsTheDefaultSoundOrAnswersWithError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the track's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length 512 matches the bytes written on the next line.
            exchange.sendResponseHeaders(200, 512);
            exchange.getResponseBody().write(new byte[512]);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            for (String uri : new String[] { base + "/alarm.mp3", "file:///no/such/file.mp3" }) {
                Intent intent = new Intent(app, SetRingtoneService.class)
                        .putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM",
                                new AudioItem(uri, "Alarm", "", AudioItem.Type.REMOTE))
                        .putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
                // handleIntent runs each request synchronously, so the answers arrive in the order
                // of the array: the server track first, then the missing file.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            // Broadcasts queued during handling are delivered only when the main looper runs.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            // Stopping in finally releases the port even when handling throws.
            server.stop(0);
        }
        assertEquals(2, answers.size());
        assertEquals("com.VeldeRel.SetRingtoneService.RINGTONE_SET", answers.get(0));
        assertEquals("com.VeldeRel.SetRingtoneService.ERROR", answers.get(1));
        // Only shows that some alarm sound is set after the successful request.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

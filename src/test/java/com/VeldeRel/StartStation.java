package com.VeldeRel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.VeldeRel.stubs.ShoutcastServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric (README "Start"): launches the station screen named by the
 * system property <code>station</code> (default Radio180589) with the SHOUTcast stand-in running
 * on <code>shoutcast.port</code> (8000), plays its first track and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStation {

    @Test
    public void start() throws Exception {
        ShoutcastServer server = new ShoutcastServer(Integer.getInteger("shoutcast.port", 8000), 128, 32,
                "Silence");
        server.start();
        try {
            StationHost host = new StationHost();
            Class<? extends Activity> screen = Class.forName("com.VeldeRel."
                    + System.getProperty("station", "Radio180589")).asSubclass(Activity.class);
            // The player's stand-in plays any address for an hour.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
            Activity activity = host.open(screen).get();
            System.out.println("Screen: " + activity.getTitle());
            RecyclerView rows = activity.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText()
                        + " / " + ((TextView) rows.getChildAt(i).findViewById(R.id.description)).getText());
            }
            activity.findViewById(R.id.play).performClick();
            host.run();
            System.out.println("Player: " + host.audioService().getState() + ", "
                    + ((TextView) activity.findViewById(R.id.track_title)).getText());
        } finally {
            server.stop();
        }
    }
}

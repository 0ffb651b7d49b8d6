package com.VeldeRel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for a station screen under Robolectric: creates the services that the screen
 * binds to, runs the services it starts and its background tasks (at once) and main looper.
 */
final class StationHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    StationHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screens bind the player with several intents, the cache service with a plain one.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                create(AudioService.class).onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.VeldeRel.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), create(AudioCacheService.class).onBind(null));
    }

    private Service create(Class<? extends Service> type) {
        services.put(type, Robolectric.buildService(type).create());
        return services.get(type).get();
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class).get();
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    /** Launches the screen as the launcher does and runs what it starts. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    /** Runs started services and the main looper until nothing is left. */
    void run() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
                        .handleIntent();
            } else {
                if (!services.containsKey(type)) {
                    create(type);
                }
                services.get(type).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server with three paths: a
 * full track, an HTML page and a stream that stalls partway. Each test calls the service, takes
 * the service it started from the application's queue with next(), and calls onHandleIntent
 * directly. It then runs idle() so main-thread results and local broadcasts arrive before the
 * asserts. The receiver collects broadcasts in order, started holds the intent last taken by
 * next(), and every service created here is destroyed in tearDown.
 */
package com.VeldeRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The download cache through AudioCacheService and its four IntentServices, with a local HTTP
 * server. Services that AudioCacheService starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Filled in setUp with (byte) i, so the bytes cycle through all 256 values; a shifted or cut
     * copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread by the /track.mp3 handler: the Accept header of the latest
     * request.
     */
    private String acceptHeader;
    /**
     * Holds the /slow.mp3 handler after its first 1000 bytes; tearDown also counts it down so a
     * waiting handler does not sit out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;
    private Intent started;
    /**
     * Controllers of every AudioCacheService started here, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private AudioCacheService startService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 answer whose Content-Type is text/html, which the downloader must refuse
            // although the path ends in .mp3.
            byte[] page = "<html>moved</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send the body chunked with no declared length; the
            // flushed first 1000 bytes let the client's .part file start growing.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 1000);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, 1000);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTask background work now runs at once on the calling thread; onPostExecute still
        // waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction("com.VeldeRel.AudioCache.broadcast." + action);
        // Without the default category in the filter, broadcasts that carry it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        service = startService();
    }

    /** The broadcast manager outlives a test, so services and receivers are taken off it after. */
    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    /** Creates the next service of type that the app started; its intent is kept in started. */
    private <T extends IntentService> T next(Class<T> type) {
        // Skips queued services of other types, dropping them; if no service of that type is
        // queued, the loop ends in an exception rather than returning.
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!type.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildIntentService(type, started).create().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().replace("com.VeldeRel.AudioCache.broadcast.", ""));
        return actions;
    }

    /**
     * Queues the uri with start id 1, checks it is QUEUED before any download, runs the started
     * FileDownloader on the test thread, then idles and returns the cache path kept for the uri.
     */
    private String download(String uri) throws Exception {
        service.onStartCommand(new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD")
                .putExtra("com.VeldeRel.extra.FROM_URI", uri), 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        next(FileDownloader.class).onHandleIntent(started);
        idle();
        return service.getCachedPath(uri);
    }

    @Test
    public void downloadsIntoTheCacheAndDeletesTheFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);

        assertEquals("audio/*", acceptHeader);
        assertEquals(actions().toString(), "DOWNLOADED", actions().get(0));
        assertEquals(path, broadcasts.get(0).getStringExtra("com.VeldeRel.extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // A new request for the cached file is answered at once and ends the notification.
        assertTrue(service.downloadFileI(uri, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent("com.VeldeRel.AudioCache.action.DELETE")
                .putExtra("com.VeldeRel.extra.FROM_URI", uri), 0, 2);
        idle();

        assertEquals(actions().toString(), "DELETED", actions().get(1));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting keeps the entry in the map but sets it back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String uri = base + "/page.mp3";
        String path = download(uri);

        assertEquals(actions().toString(), "ERROR", actions().get(0));
        // The error message names the refused content type.
        assertTrue(broadcasts.get(0).getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        assertTrue(service.downloadFileI(uri, false, false, null));
        String path = service.getCachedPath(uri);
        FileDownloader downloader = next(FileDownloader.class);
        Intent request = started;
        // The /slow.mp3 handler blocks on release, so the download runs on its own thread while
        // the test cancels it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(path + ".part");
        // Polls up to 100 times 50 ms, 5 seconds, until the first bytes reach the .part file.
        for (int i = 0; i < 100 && part.length() == 0; i++)
            Thread.sleep(50);
        assertTrue(part.length() > 0);

        service.cancelDownload(uri);
        // cancelDownload starts a FileDownloader intent; it goes to the running downloader through
        // onStartCommand with start id 2, as the system would deliver it to a live IntentService.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Lets the server send more bytes so the blocked read returns and the downloader can see
        // the cancel.
        release.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(part.exists());
        // The cancel removes both the partial file and any final file.
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesTheMapAndLoadsItBack() throws Exception {
        String uri = base + "/track.mp3";
        // Selecting a map file starts an AudioCacheLoader, which is run here before the map is
        // changed.
        service.selectFile("test_cache.dat");
        next(AudioCacheLoader.class).onHandleIntent(started);
        idle();
        // Marks the entry downloaded without a real download, so only the save and load path is
        // tested.
        service.setItemOverwrite(uri, true);
        service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent("com.VeldeRel.AudioCache.action.SAVE_CACHE"), 0, 1);
        next(AudioCacheSaver.class).onHandleIntent(started);
        idle();
        assertTrue(actions().toString(), actions().contains("SAVED"));

        // a new service, with no map of that name in memory
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        service = startService();
        service.selectFile("test_cache.dat");
        // The new service knows nothing of the uri until its loader has run.
        assertFalse(service.isCached(uri));
        next(AudioCacheLoader.class).onHandleIntent(started);
        idle();

        assertTrue(actions().contains("LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void writesADownloadOfAnotherMapIntoItsFile() throws Exception {
        String uri = base + "/track.mp3";
        service.selectFile("first.dat");
        assertTrue(service.downloadFileI(uri, false, false, null));
        // The map is switched before the downloader runs, so the finished download belongs to the
        // map that is no longer selected.
        service.selectFile("second.dat");
        next(FileDownloader.class).onHandleIntent(started);
        idle();

        // The download is not entered in second.dat; an AudioCacheUpdater was started for
        // first.dat instead.
        assertFalse(service.isDownloaded(uri));
        next(AudioCacheUpdater.class).onHandleIntent(started);
        idle();

        assertEquals(actions().toString(), "DOWNLOADED", actions().get(actions().size() - 1));
        // Reads first.dat straight from storage to check that the updater wrote the entry and its
        // file path there.
        AudioCacheMap saved = AudioCacheLoader.load(RuntimeEnvironment.getApplication(), "first.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }
}

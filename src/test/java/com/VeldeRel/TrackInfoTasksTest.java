package com.VeldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.VeldeRel.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/** Records what a live-stream task reports, in order. */
	static class Recorder implements LiveStreamInfoTask.DownloadListener {
		final List<String> errors = new ArrayList<>();
		StreamInfo info;

		@Override
		public void onDownloaded(StreamInfo streamInfo) {
			// Only the last result is kept.
			info = streamInfo;
		}

		@Override
		public void onError(String html, int code) {
			errors.add(code + " " + html);
		}
	}

	/** Runs the main looper until the task's result has come, for at most ten seconds. */
	private static void idleUntil(AtomicReference<Boolean> done) throws InterruptedException {
		// The deadline is ten seconds from the call; on timeout this returns with done still null,
		// and callers' assertions then fail.
		long end = System.currentTimeMillis() + 10000;
		while (done.get() == null && System.currentTimeMillis() < end) {
			// Results are delivered on the main looper, which Robolectric runs only when idled, so
			// polling with idle() is needed.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static Recorder readStatus(String streamUrl) throws InterruptedException {
		final AtomicReference<Boolean> done = new AtomicReference<>();
		// Only onDownloaded ends the wait, so the failure cases rely on the task reporting empty
		// info after its error.
		final Recorder recorder = new Recorder() {
			@Override
			public void onDownloaded(StreamInfo streamInfo) {
				super.onDownloaded(streamInfo);
				done.set(true);
			}
		};
		new LiveStreamInfoTask(recorder).execute(streamUrl);
		idleUntil(done);
		return recorder;
	}

	@Test
	public void liveStreamStatusFromTheStandIn() throws Exception {
		// Any free port, 64 kbit/s, 50 listeners at most; the comma in the song title tests that
		// the title field is read whole although the status line is comma separated.
		ShoutcastServer server = new ShoutcastServer(0, 64, 50, "Artist - Song, live");
		server.start();
		try {
			String stream = "http://127.0.0.1:" + server.getPort() + "/radio579";
			InputStream listener = new URL(stream).openStream();
			try {
				// A frame has come, so the stand-in counts this listener.
				assertEquals(0xFF, listener.read());
				Recorder recorder = readStatus(stream);
				StreamInfo info = recorder.info;
				assertEquals(new ArrayList<String>(), recorder.errors);
				assertEquals(1, info.currentListeners);
				assertEquals(1, info.status);
				assertEquals(1, info.peakListeners);
				assertEquals(50, info.maxListeners);
				assertEquals(1, info.uniqueListeners);
				assertEquals(64, info.bitrate);
				assertEquals("Artist - Song, live", info.getSongTitle());
			} finally {
				listener.close();
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void failuresReportTheStreamAddressAndCodeThenEmptyInfo() throws Exception {
		// A one-element array lets the handler lambda read a code the test changes between calls.
		final int[] status = {200};
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html><body>No status here</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		int closedPort;
		// The port is taken and then freed when the socket closes, so connecting to it later is
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		try {
			String stream = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
			Recorder notStatus = readStatus(stream);
			// A 200 page with no status line reports -1.
			assertEquals("[-1 " + stream + "]", notStatus.errors.toString());
			// assertSame requires the shared empty instance, not merely an equal one.
			assertSame(StreamInfo.empty(), notStatus.info);

			status[0] = 404;
			// A 404 from the same address reports -3.
			assertEquals("[-3 " + stream + "]", readStatus(stream).errors.toString());

			String refused = "http://127.0.0.1:" + closedPort + "/live";
			Recorder noPage = readStatus(refused);
			// A refused connection reports -2.
			assertEquals("[-2 " + refused + "]", noPage.errors.toString());
			assertSame(StreamInfo.empty(), noPage.info);
		} finally {
			page.stop(0);
		}
	}

	@Test
	public void assetAndRemoteTasksGiveTheRetrieversTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// The descriptor spans offset 0 to 64, the whole file.
		AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 0, 64);
		// The retriever shadow keys metadata by data source, so this key uses the same descriptor,
		// offset and length the asset task is given.
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		TrackInfo fromAsset = runTagTask(true, asset, null);
		assertEquals("Song", fromAsset.title);
		assertEquals("Album", fromAsset.album);
		assertEquals("Artist", fromAsset.artist);
		assertEquals("1999", fromAsset.year);

		// No server listens here; the retriever shadow answers from what is registered for this
		// address.
		String url = "http://127.0.0.1:1/track.mp3";
		DataSource remoteSource = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
		TrackInfo fromUrl = runTagTask(false, null, url);
		assertEquals("Remote artist", fromUrl.artist);
		// Only the artist was registered for this address, so the album comes back null.
		assertNull(fromUrl.album);

		// A source the retriever cannot read gives null, which the screens show as no tags.
		String broken = "http://127.0.0.1:1/broken.mp3";
		// Registering an exception makes the retriever throw when the task sets this source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		assertNull(runTagTask(false, null, broken));
		file.delete();
	}

	private static TrackInfo runTagTask(boolean isAsset, AssetFileDescriptor asset, String url)
			throws InterruptedException {
		final AtomicReference<TrackInfo> result = new AtomicReference<>();
		final AtomicReference<Boolean> done = new AtomicReference<>();
		TrackInfoCallback callback = new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo trackInfo) {
				result.set(trackInfo);
				done.set(true);
			}
		};
		if (isAsset) {
			new AssetInfoTask(callback).execute(asset);
		} else {
			new RemoteInfoTask(callback).execute(url);
		}
		idleUntil(done);
		// Checking the flag tells a real null result apart from a timeout.
		assertEquals(Boolean.TRUE, done.get());
		return result.get();
	}
}

package com.VeldeRel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the stations' SHOUTcast v1 servers, whose addresses are not known. It listens on
 * this machine only, serves an endless MP3 stream of silent frames at any path, paced at its
 * bitrate, counts its listeners (connected now, peak, unique client addresses) and answers
 * <code>/7.html</code> with the status line
 * <code>currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</code>.
 * A listener beyond the maximum is turned away.
 *
 * <p>Settings (system properties): <code>shoutcast.port</code> (8000),
 * <code>shoutcast.bitrate</code> in kbit/s (128), <code>shoutcast.maxlisteners</code> (32),
 * <code>shoutcast.songtitle</code> ("Silence").
 */
public class ShoutcastServer {

	/** MPEG-1 Layer III bitrates in kbit/s by header index. */
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int SAMPLE_RATE = 44100;
	private static final int SAMPLES_PER_FRAME = 1152;

	private final int bitrate;
	private final int maxListeners;
	private final String songTitle;
	private final byte[] frame;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<InetAddress> uniqueAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean running;

	/**
	 * @param port the port to listen on, 0 for any free one
	 */
	public ShoutcastServer(int port, int bitrate, int maxListeners, String songTitle) throws IOException {
		int index = 0;
		while (index < BITRATES.length && BITRATES[index] != bitrate) {
			index++;
		}
		if (index == 0 || index == BITRATES.length) {
			throw new IllegalArgumentException("Not an MP3 bitrate: " + bitrate);
		}
		this.bitrate = bitrate;
		this.maxListeners = maxListeners;
		this.songTitle = songTitle;
		// One mono frame at 44.1 kHz with no padding; all-zero side info and data decode as silence.
		frame = new byte[144 * bitrate * 1000 / SAMPLE_RATE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (index << 4);
		frame[3] = (byte) 0xC0;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if ("/7.html".equals(exchange.getRequestURI().getPath())) {
					sendStatus(exchange);
				} else {
					sendStream(exchange);
				}
			}
		});
		server.setExecutor(executor);
	}

	public void start() {
		running = true;
		server.start();
	}

	/** Closes every connection and the port. */
	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	/** The port it listens on (the free one chosen when it was made with 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
					+ uniqueAddresses.size() + "," + bitrate + "," + songTitle;
		}
		byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	private void sendStream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (currentListeners >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueAddresses.add(exchange.getRemoteAddress().getAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
			exchange.getResponseHeaders().set("icy-name", songTitle);
			exchange.sendResponseHeaders(200, 0);
			long frameNanos = 1000000000L * SAMPLES_PER_FRAME / SAMPLE_RATE;
			long next = System.nanoTime();
			while (running) {
				out.write(frame);
				out.flush();
				next += frameNanos;
				long wait = next - System.nanoTime();
				if (wait > 0) {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener left or the server stops.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		ShoutcastServer server = new ShoutcastServer(
				Integer.getInteger("shoutcast.port", 8000),
				Integer.getInteger("shoutcast.bitrate", 128),
				Integer.getInteger("shoutcast.maxlisteners", 32),
				System.getProperty("shoutcast.songtitle", "Silence"));
		server.start();
		System.out.println("SHOUTcast stand-in on http://localhost:" + server.getPort() + "/");
	}
}

package com.VeldeRel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's SHOUTcast v1 server. The page <code>7.html</code> at the
 * root of the stream's host and port holds one line,
 * <code>currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</code>,
 * wrapped in <code>&lt;html&gt;&lt;body&gt;</code>; the task parses it into a {@link StreamInfo}.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, StreamInfo> {

	/**
	 * The server answered 200, but its page is not a status line: it is no SHOUTcast v1 server.
	 */
	private static final int ERROR_NOT_STATUS_LINE = -1;
	/**
	 * No page could be read (bad address, no connection, timeout). It may work later, so screens
	 * ignore it.
	 */
	private static final int ERROR_NO_PAGE = -2;
	/**
	 * The server answered with an HTTP error instead of the page: it has no status page.
	 */
	private static final int ERROR_HTTP_STATUS = -3;

	/**
	 * Receives the result on the main thread.
	 */
	public interface DownloadListener {

		/**
		 * @param streamInfo the server's status, or {@link StreamInfo#empty()} after an error
		 */
		void onDownloaded(StreamInfo streamInfo);

		/**
		 * Called when no status could be read, right before
		 * <code>onDownloaded(StreamInfo.empty())</code>.
		 *
		 * @param html the stream address whose 7.html failed; screens keep it for codes -1 and -3
		 *             so they do not ask that server again
		 * @param code -1: the page is not a status line; -2: no page could be read; -3: the
		 *             server answered with an HTTP error
		 */
		void onError(String html, int code);
	}

	/** Enough for any status line; a server that streams instead is not read on. */
	private static final int MAX_PAGE_BYTES = 4096;
	private static final int TIMEOUT_MILLIS = 10000;

	private final DownloadListener listener;
	private String streamUrl;
	private int errorCode;

	public LiveStreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		streamUrl = params[0];
		String page;
		try {
			URL stream = new URL(streamUrl);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// SHOUTcast v1 gives the status page to browsers only; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP_STATUS;
					return null;
				}
				page = readPage(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_NO_PAGE;
			return null;
		}
		StreamInfo info = parse(page);
		if (info == null) {
			errorCode = ERROR_NOT_STATUS_LINE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		if (streamInfo == null) {
			listener.onError(streamUrl, errorCode);
			streamInfo = StreamInfo.empty();
		}
		listener.onDownloaded(streamInfo);
	}

	private static String readPage(InputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
			page.write(buffer, 0, n);
		}
		in.close();
		return page.toString("UTF-8");
	}

	/**
	 * @return the status in the page's text, or null when it is not a status line
	 */
	private static StreamInfo parse(String page) {
		// The song title is the rest of the line and may hold commas itself.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6].trim());
	}
}

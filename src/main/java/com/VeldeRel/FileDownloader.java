/*
 * An IntentService that works through download requests one at a time on its worker thread, while
 * onStartCommand sees each intent on the main thread as it arrives. A CANCEL is therefore written
 * into the shared cancelled map before any queued request reaches onHandleIntent. onHandleIntent
 * reads that map before connecting, after each read and after the loop. Every outcome is broadcast
 * with the request's extras copied in, so receivers can tell which download it belongs to.
 */
package com.VeldeRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, sending the ACCEPT_HEADER and refusing an answer whose
 * content type is one of UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (bytes so far
 * and in all), then DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. The CANCEL
 * action stops the download of FROM_URI that is running or queued, if it was requested before the
 * CANCEL's TIMESTAMP. The file is written beside TO_PATH and moved there once complete.
 */
public class FileDownloader extends IntentService {

    /**
     * Throttles PROGRESS broadcasts to one per 500 ms; lastProgressTime starts at 0, so the first
     * chunk is always reported.
     */
    private static final long PROGRESS_INTERVAL = 500;
    /**
     * Used for both the connect and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    /** Cancelled URIs with the time of the cancel request. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The queue is handled one intent at a time, so a cancel is noted here, at once.
        if (intent != null && "com.VeldeRel.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
            // A cancel without a TIMESTAMP is stamped with the time it arrives here.
            if (uriString != null)
                cancelled.put(uriString, intent.getLongExtra("com.VeldeRel.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request stamped at 1000 is stopped by a cancel stamped at 1500, but one stamped at 2000
     * runs. A request without a TIMESTAMP counts as 0, so any cancel of its URI stops it. Entries
     * are only added, so a URI stays cancelled for requests stamped at or before its last cancel.
     */
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelled.get(intent.getStringExtra("com.VeldeRel.extra.FROM_URI"));
        return cancelTime != null && intent.getLongExtra("com.VeldeRel.extra.TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(String action, Intent request, Intent extras) {
        Intent intent = new Intent("com.VeldeRel.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", request, new Intent().putExtra("com.VeldeRel.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.VeldeRel.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.VeldeRel.extra.TO_PATH");
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File target = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String accept = intent.getStringExtra("com.VeldeRel.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // This call sends the request; any code but 200 is reported as an error with the
            // server's message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_failed, uriString, code + " " + connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives
            // "", which is rejected only if the list holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.VeldeRel.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_unacceptable_type, mimeType, uriString));
                return;
            }
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            broadcast("DOWNLOADING", intent, null);
            target.getParentFile().mkdirs();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before each write, so a cancel takes effect within one 16 KB read.
                    if (isCancelled(intent))
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcast("PROGRESS", intent, new Intent()
                                .putExtra("com.VeldeRel.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.VeldeRel.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, which covers both a break and a cancel that arrives
            // after the last read. The partial file is then deleted instead of being renamed to
            // the target.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcast("CANCELLED", intent, null);
            } else if (partFile.renameTo(target))
                broadcast("DOWNLOADED", intent, null);
            else
                broadcastError(intent, getString(R.string.unable_to_save_file, toPath));
        } catch (IOException | RuntimeException e) {
            // The partial file is removed when a connection, read or write fails.
            partFile.delete();
            broadcastError(intent, getString(R.string.download_failed, uriString, e.toString()));
        } finally {
            // Runs on every path, including the early returns for a bad status or a refused type.
            if (connection != null)
                connection.disconnect();
        }
    }
}

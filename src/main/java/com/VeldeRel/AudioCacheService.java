/*
 * Keeps, per cache filename, a map from audio URIs to locally stored files, and coordinates the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDeleteTask workers.
 * Requests arrive through the public methods, the bound ActiveTask interface or onStartCommand
 * actions, and are turned into intents for those services. Their results come back as local
 * broadcasts to four inner receivers registered in onCreate, which update cacheMap and
 * re-broadcast AudioCache.broadcast.* events to clients. A static registry from cache filename to
 * AudioCacheMap lets a map outlive a switch of file and lets the saver and the prefetch merge look
 * maps up by name. Each download request raises activeDownloadCount and keeps the service in the
 * foreground; when the count falls back to zero, the current map is saved if it changed and the
 * notification is removed.
 */
package com.VeldeRel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveTask {

    /**
     * Name of the cache file that cacheMap belongs to; it stays empty until the first selectFile.
     * The downloader echoes it back as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell
     * results for the current map from results for a file selected earlier.
     */
    private String currentFilename = "";
    /**
     * A load that waits for a save to finish; each of the three save outcomes in
     * AudioCacheSaverReceiver starts it and then clears it, and loadFile clears it when it loads
     * the same name.
     */
    private String pendingFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty; startSave refuses a second save under the same name,
     * and AudioCacheSaverReceiver ignores results whose FILENAME does not match it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the ordinary (non-merge) load in flight; loadFile will not start the same load
     * twice, and every loader outcome for it resets this to empty.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private ActiveTask.StatusListener callbacks;
    /**
     * Static, so it is shared by every instance and survives onDestroy for as long as the process
     * lives; it is created lazily by registerCacheMap and is a ConcurrentHashMap, so it holds no
     * null keys or values.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Millisecond timestamps compared by hasChangedSinceSave; item status changes and completed
     * loads move lastChangeTime, and only a successful save moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs handed to the downloader whose end has not been seen yet; it is kept null instead of
     * empty, so a null check is the emptiness test throughout.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests not yet ended; while it is above zero the service stays in the
     * foreground.
     */
    private int activeDownloadCount;

    /**
     * Creates the set on first use, because removePendingDownload drops it whenever it becomes
     * empty.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    /**
     * Tells clients that a load or save of the named cache file was cancelled; the file is
     * identified by the FILENAME extra, not FROM_URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VeldeRel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR broadcast without an ERROR_MESSAGE and with an empty FILE extra, for
     * failures that come with no text; broadcastErrorMessage is the form that carries both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VeldeRel.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VeldeRel.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.VeldeRel.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fromUri is the cache key of the item and toPath is the local file it was written to;
     * broadcastDeleted uses the same pair of extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VeldeRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.VeldeRel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VeldeRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.VeldeRel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a cache file's map has been installed, either as the current map or merged into
     * it, so clients can start querying items.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VeldeRel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING is cancelled; any other state, a null map or an
     * empty URI does nothing. The status change and the decrement of activeDownloadCount happen
     * later, when FileDownloaderReceiver gets CANCELLED from the downloader.
     */
    public final void cancelDownload(String uriString) {
        if (cacheMap != null)
            if (uriString != null && uriString.length() > 0) {
                CacheItem.CacheState state = cacheMap.getStatus(uriString);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.VeldeRel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    // pass the download parameters on in the extras
                    intent.putExtra("com.VeldeRel.extra.FROM_URI", uriString);
                    intent.putExtra("com.VeldeRel.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.VeldeRel.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
    }

    /**
     * Returns true if the URI is already pending, if the cached file still exists on disk, or if
     * the request has been handed to the downloader. It returns false, after undoing its count,
     * when there is no map, the URI is empty or the network is unavailable. overwrite only decides
     * whether an existing cached file can satisfy the request.
     */
    public final boolean downloadFileI(String uriString, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPendingDownload(uriString))
            return true;
        // The shared builder is started with empty text; PROGRESS broadcasts later fill in the
        // file name and the bar on the same builder.
        NotificationCompat.Builder builder = ensureNotificationBuilder();
        CharSequence message = "";
        Notification notification = builder.setContentText(message).build();
        // The count is raised before any of the checks below and is lowered by
        // decrementActiveDownloads, at once when no download is started, otherwise when a
        // downloader or updater broadcast reports an end. The early return above keeps a
        // repeated request for a pending URI from counting twice.
        ++activeDownloadCount;
        // The same notification id is updated by the PROGRESS handler, so progress appears in this
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            // A cached entry whose file has gone from disk is not trusted; result stays false and
            // the request falls through to a fresh download below.
            if (!overwrite && cacheMap.isCached(uriString)) {
                String savedFilePath = cacheMap.getPath(uriString);
                File savedFile = new File(savedFilePath);
                if (savedFile.exists()) {
                    cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
                    result = true;
                    // Broadcast that the download is already available
                    Intent intent = new Intent();
                    intent.setAction("com.VeldeRel.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.VeldeRel.extra.FROM_URI", uriString);
                    intent.putExtra("com.VeldeRel.extra.TO_PATH", savedFilePath);
                    localBroadcastManager.sendBroadcast(intent);
                    // Nothing is downloaded in this case, so the count raised above is taken back
                    // at once.
                    decrementActiveDownloads();
                }
            }
            if (!result) {
                // mark the item as queued and hand it to the downloader
                if (NetworkPolicy.isAvailable()) {
                    cacheMap.setStatus(uriString, CacheItem.CacheState.QUEUED);
                    // The target directory is created before the path is passed on; mkdirs returns
                    // false when the directory already exists, which is why its result is not
                    // checked.
                    File targetDir = new File(cacheMap.getDirectory());
                    targetDir.mkdirs();
                    // The new name is stored in the item before getPath is read for the TO_PATH
                    // extra below.
                    String filename = cacheMap.createFilename(uriString);
                    cacheMap.setFilename(uriString, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    // pass the download parameters on in the extras
                    intent.putExtra("com.VeldeRel.extra.FROM_URI", uriString);
                    intent.putExtra("com.VeldeRel.extra.TO_PATH", cacheMap.getPath(uriString));
                    intent.putExtra("com.VeldeRel.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.VeldeRel.extra.AUTOPLAY", autoPlay);
                    // The cache filename travels with the request and comes back in the
                    // downloader's broadcasts; that is how a finished download is matched to the
                    // map it was made for after selectFile has moved on.
                    intent.putExtra("com.VeldeRel.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.VeldeRel.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    intent.putExtra("com.VeldeRel.extra.OVERWRITE", false);
                    // The downloader is told that a text/html response is not acceptable content
                    // for this request.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.VeldeRel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Recorded only after the downloader has been started, so a repeat call for
                    // this URI returns true at the top without counting twice.
                    addPendingDownload(uriString);
                    result = true;
                }
            }
        }
        if (!result)
            decrementActiveDownloads();
        return result;
    }

    /**
     * When there is no map, CacheItem.empty() is returned, so callers receive an object instead of
     * null.
     */
    public final CacheItem getItem(String filename) {
        return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
    }

    /**
     * isCached asks about the cached flag, while isDownloaded below only asks whether the map has
     * an entry for the key; an entry can exist without a cached file.
     */
    public final boolean isCached(String filename) {
        return cacheMap != null ? cacheMap.isCached(filename) : false;
    }

    public final boolean isDownloaded(String filename) {
        return cacheMap != null ? cacheMap.containsItem(filename) : false;
    }

    public final String getCachedPath(String uriString) {
        return cacheMap != null ? cacheMap.getPath(uriString) : "";
    }

    /**
     * False for a null URI and whenever no download is pending, because the set is null when
     * empty.
     */
    final boolean isPendingDownload(String uriString) {
        return pendingDownloads != null && uriString != null ? pendingDownloads.contains(uriString) : false;
    }

    /**
     * An empty name or a repeat of the load already in flight is ignored. The loader replies to
     * AudioCacheLoaderReceiver, which installs the map only if the name is still the current file.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0)
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.VeldeRel.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
    }

    /**
     * Handles a MERGE_AND_DELETE load from prefetchFile. The map registered under the prefetched
     * name is merged with the current one and becomes cacheMap under currentFilename; the
     * prefetched file is then deleted, marked not found and dropped from the registry. Returns
     * true only when such a map was found; the current name itself is never merged.
     */
    private boolean mergeCacheMap(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0)
            if (!filename.equals(currentFilename)) {
                AudioCacheMap map = findCacheMap(filename);
                if (map != null) {
                    if (map != null) {
                        // fixup deserialised cache map to handle events
                        map.deleteListener = mapListener;
                        map.statusListener = itemListener;
                        // merge is called on the loaded map with the current map as its argument,
                        // and the loaded map then replaces cacheMap.
                        if (map != cacheMap) {
                            // merge the currrent and old maps
                            if (cacheMap != null)
                                map.merge(cacheMap);
                        }
                        cacheMap = map;
                        // now associate the map with the current filename
                        registerCacheMap(currentFilename, cacheMap);
                    }
                    result = true;
                    // before deleting the file we need to find out if it exists
                    File saveFile = getFileStreamPath(filename);
                    String filePath = saveFile.getAbsolutePath();
                    if (saveFile.exists()) {
                        // queue delete request for the target file
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                        task.execute(filePath);
                    }
                    // remember that the file was deleted so that we won't need to check again in future
                    markNotFound(this, filename);
                    // free up the cache map
                    if (filename != null && filename.length() > 0)
                        if (audioCacheMaps != null)
                            audioCacheMaps.remove(filename);
                }
            }
        return result;
    }

    /**
     * Records "notfound_" plus the filename as true in the private "AudioCacheService"
     * preferences, so prefetchFile skips that name from then on. apply writes in the background,
     * so a read made straight afterwards in this process already sees the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // mark the file as not present
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no registered map an empty one, or the current one when merging, is registered at once
     * and the loader is started. When
     * LOADED arrives for the current name this is called again with merge true, so entries made
     * while loading are merged into whatever map is then registered under the name.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            // Without a registered map: merge false always starts an empty map, while merge true
            // keeps the current cacheMap, so items gathered before the first file was chosen are
            // carried over.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
                cacheMap.statusListener = itemListener;
            }
            // register the new map and load its saved state
            registerCacheMap(filename, cacheMap);
            // loadFile does nothing if this same name is already loading, so calling this again
            // from the LOADED handler does not restart the load.
            loadFile(filename);
        } else {
            // fixup deserialised cache map to handle events
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            // merge the currrent and old maps
            if (merge && cacheMap != null)
                if (map != cacheMap)
                    map.merge(cacheMap);
            cacheMap = map;
        }
        // Set last so that the LOADED reply, which is accepted only for currentFilename, matches
        // the file just chosen.
        currentFilename = filename;
    }

    /**
     * Public and static so other classes can publish a map under a filename; a null map removes
     * the entry instead, since the ConcurrentHashMap cannot store null. An empty or null filename
     * is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null)
                if (map != null)
                    audioCacheMaps.put(filename, map);
                else
                    audioCacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        return (filename != null && filename.length() > 0) && audioCacheMaps != null ? audioCacheMaps.get(filename) : null;
    }

    /**
     * Saves whatever cacheMap is current under the given name, which need not be currentFilename
     * when SAVE_CACHE names another file.
     */
    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The filename must not be null. Selecting the current file does nothing. The first selection
     * (currentFilename empty) switches with merge true and does not save. Any later switch
     * registers and saves the old map under its old name, then installs the map for the new name
     * without merging. With no map at all, it only switches.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                // initial filename loaded?
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // store the current state in the map
                registerCacheMap(currentFilename, cacheMap);
                // save the cache map to file
                saveFile(currentFilename);
            }
            // use the cache map associated with the new filename
            setCurrentFile(filename, false);
        }
    }

    @Override
    public final boolean download(String uriString) {
        // The bound-interface entry point: no overwrite, no autoplay and no play intent.
        return downloadFileI(uriString, false,
                false, null);
    }

    /**
     * Returns true when a delete has started or the file was already missing, and false when there
     * is no map, the URI is empty, the network is reported unavailable or the item is not cached.
     * The delete runs in FileDeleteTask, and its callback updates the map and broadcasts DELETED
     * or an error.
     */
    public final boolean deleteCachedFile(String uriString) {
        if (cacheMap != null && uriString != null && uriString.length() > 0
                && NetworkPolicy.isAvailable() && cacheMap.isCached(uriString)) {
            String savedFilePath = cacheMap.getPath(uriString);
            if (savedFilePath != null && savedFilePath.length() > 0) {
                // check for file existence...
                if (new File(savedFilePath).exists()) {
                    // queue delete request for the target file
                    final String filename = uriString;
                    final String filePath = savedFilePath;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // file has been deleted so mark the cache as empty
                                cacheMap.setCached(filename, false);
                                // indicate that we're ready to start another download
                                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                // let all interested parties know about the deletion
                                broadcastDeleted(filename, filePath);
                            } else
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    task.execute(filePath);
                    return true;
                }
                // file is already gone so mark the cache as empty
                cacheMap.setCached(uriString, false);
                cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setItemOverwrite(String uriString, boolean newValue) {
        if (cacheMap != null)
            cacheMap.setCached(uriString, newValue);
    }

    /**
     * Built once and reused, so each setContentText or setProgress call changes shared state that
     * the next build picks up. The "audio_cache" channel it names is created in onCreate on
     * Android O and later.
     */
    private NotificationCompat.Builder ensureNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)) // text that is shown as the title of the notification
                    .setCategory(Notification.CATEGORY_SERVICE) // allow the system to prioritize notifications
                    .setSmallIcon(android.R.drawable.stat_sys_download) // icon shown in the status bar
                    .setTicker("") // text that is displayed in the status bar when the notification first arrives
                    .setOnlyAlertOnce(true) // ensure that we alert the user just the once
                    .setOngoing(true) // make it not possible to swipe the notification away
                    .setShowWhen(false); // hide the timestamp
        return notificationBuilder;
    }

    @Override
    public final void setItemProgress(String uriString, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uriString, progress);
    }

    /**
     * Applies downloader results to cacheMap when they belong to the current cache file, or when
     * the URI already has an entry in the current map. Each handled action returns early, except
     * DOWNLOADING, which falls through the later checks without matching them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.VeldeRel.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader sent no cache filename, so such events rely on
            // containsItem alone.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.VeldeRel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                    if (isCurrent || cacheMap.containsItem(uriString)) {
                        String localFilePath = intent.getStringExtra("com.VeldeRel.extra.TO_PATH");
                        // tell the clients that the download is now in progress
                        cacheMap.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
                        // Adding again is harmless for a URI that is already pending, because the
                        // set holds each URI once.
                        addPendingDownload(uriString);
                        // The file is being downloaded
                        Intent forward = new Intent();
                        forward.setAction("com.VeldeRel.AudioCache.broadcast.DOWNLOADING");
                        forward.addCategory(Intent.CATEGORY_DEFAULT);
                        forward.putExtra("com.VeldeRel.extra.FROM_URI", uriString);
                        forward.putExtra("com.VeldeRel.extra.TO_PATH", localFilePath);
                        localBroadcastManager.sendBroadcast(forward);
                    }
            }
            // Marks the item cached and DOWNLOADED, fires autoplay for the current file, and ends
            // the pending entry. A download made for another cache file is also handed to
            // AudioCacheUpdater so it is recorded in that file.
            if ("com.VeldeRel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean pending;
                String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(uriString)) {
                        String localFilePath = intent.getStringExtra("com.VeldeRel.extra.TO_PATH");
                        // tell the clients that the file has just downloaded
                        cacheMap.setCached(uriString, true);
                        cacheMap.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
                        // check whether the user wanted to play the file when ready; for another
                        // cache file AudioCacheUpdaterReceiver does this on SAVED
                        if (isCurrent && intent.getBooleanExtra("com.VeldeRel.extra.AUTOPLAY", false)) {
                            // trigger the play intent provided by the client
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.VeldeRel.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }
                        // Read before removePendingDownload clears the entry; the count is lowered
                        // only for the current file or for a URI this service was tracking.
                        pending = isCurrent || isPendingDownload(uriString);
                        removePendingDownload(uriString);
                        // tell the world that the file download is now complete
                        if (isCurrent)
                            broadcastDownloaded(uriString, localFilePath);
                        if (pending)
                            decrementActiveDownloads();
                    }
                    // The updater receives every extra the downloader sent, including AUTOPLAY and
                    // AUTOPLAY_INTENT, plus KEY and PATH; its reply is handled by
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // we need the path
                        String localFilePath = intent.getStringExtra("com.VeldeRel.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0)
                            if (uriString != null && uriString.length() > 0)
                                if (localFilePath != null && localFilePath.length() > 0) {
                                    // let the updater record the download in the cache file it belongs to
                                    Intent forward = new Intent("com.VeldeRel.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // pass the download parameters on in the extras
                                    if (intent != null)
                                        forward.putExtras(intent.getExtras());
                                    forward.putExtra("com.VeldeRel.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    forward.putExtra("com.VeldeRel.extra.KEY", uriString);
                                    forward.putExtra("com.VeldeRel.extra.PATH", localFilePath);
                                    // ContextCompat uses startForegroundService on Android O and
                                    // later and plain startService before that.
                                    ContextCompat.startForegroundService(AudioCacheService.this, forward);
                                }
                    }
                }
                return;
            }
            // Progress only updates the notification, not the map. The text is the part of TO_PATH
            // after the last '/' or, failing that, the last '\\': "/a/b/song.mp3" gives
            // "song.mp3". A missing byte count reads as 0.
            if ("com.VeldeRel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                    if (isCurrent || cacheMap.containsItem(uriString)) {
                        long progressBytes = intent.getLongExtra("com.VeldeRel.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.VeldeRel.extra.TOTAL_BYTES", 0);
                        String localFilePath = intent.getStringExtra("com.VeldeRel.extra.TO_PATH");
                        // show only the file name part of the path
                        String filename = "";
                        if (localFilePath != null) {
                            filename = localFilePath;
                            int index = filename.lastIndexOf('/');
                            if (index < 0)
                                index = filename.lastIndexOf('\\');
                            if (index >= 0)
                                filename = filename.substring(index + 1);
                        }
                        NotificationCompat.Builder builder = ensureNotificationBuilder();
                        Notification notification = builder.setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifying with the id used by startForeground replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                return;
            }
            // The status becomes CANCELLED; the pending entry and the count are ended only for the
            // current file or a tracked URI, matching the rule used for DOWNLOADED.
            if ("com.VeldeRel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                    if (isCurrent || cacheMap.containsItem(uriString)) {
                        // tell the clients that the download has been cancelled
                        cacheMap.setStatus(uriString, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(uriString)) {
                            removePendingDownload(uriString);
                            decrementActiveDownloads();
                        }
                    }
                return;
            }
            // The downloader's ERROR_MESSAGE is forwarded when present; otherwise the generic
            // ERROR broadcast is sent.
            if ("com.VeldeRel.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                    if (isCurrent || cacheMap.containsItem(uriString)) {
                        // tell the clients that the download has failed
                        cacheMap.setStatus(uriString, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(uriString, errorMessage);
                        else
                            broadcastError();
                        if (isCurrent || isPendingDownload(uriString)) {
                            removePendingDownload(uriString);
                            decrementActiveDownloads();
                        }
                    }
                return;
            }
        }
    }

    /**
     * Clamped at zero, so extra end events cannot push the count negative. Example: 2 becomes 1
     * and the notification stays; 1 becomes 0, the map is saved if changed and
     * stopForeground(true) removes the notification.
     */
    private void decrementActiveDownloads() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Drops the set once it is empty, keeping the rule that an empty pending set is null.
     */
    private void removePendingDownload(String uriString) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uriString);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Handles two kinds of load: ordinary loads started by loadFile and tracked by
     * loadingFilename, and MERGE_AND_DELETE loads started by prefetchFile, which are never tracked
     * there and report no errors to clients.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mergeAndDelete;
            String action = intent.getAction();
            if ("com.VeldeRel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                    if ((mergeAndDelete = intent.getBooleanExtra("com.VeldeRel.extra.MERGE_AND_DELETE", false))) {
                        // merge the loaded map into the current one
                        if (mergeCacheMap(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            // let the world know that the data has been loaded and is usable
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after selectFile has moved to another name is
                        // ignored here.
                        if (filename.equals(currentFilename)) {
                            // merge true folds the entries gathered while the file was loading
                            // into the map now registered under this name.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            // Stamping a change makes the next saveIfChanged write the result of
                            // the load or merge.
                            lastChangeTime = System.currentTimeMillis();
                            // let the world know that the data has been loaded and is usable
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
            }
            if ("com.VeldeRel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.VeldeRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) { // check if the file does not exist
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                // For a prefetch, a missing file is only remembered, so prefetchFile will not ask
                // for it again.
                if ((mergeAndDelete = intent.getBooleanExtra("com.VeldeRel.extra.MERGE_AND_DELETE", false))) {
                    // remember that the file was not found so that we won't need to check again in future
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.VeldeRel.AudioCacheLoader.broadcast.ERROR".equals(action)) { // check if there is an error
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                // Errors from prefetch loads are dropped; only the tracked ordinary load reports
                // an ERROR.
                if (!(mergeAndDelete = intent.getBooleanExtra("com.VeldeRel.extra.MERGE_AND_DELETE", false)))
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
            }
        }
    }

    /**
     * All three save outcomes clear savingFilename and then start any waiting load. Only SAVED
     * moves lastSaveTime, so after CANCELLED or ERROR the map still counts as changed and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.AudioCacheSaver.broadcast.SAVED".equals(action)) { // check if the saved name matches the one being saved
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only after a successful save, so any later status change
                    // makes the map count as changed again.
                    lastSaveTime = System.currentTimeMillis();
                    // tell the clients that the cache has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.VeldeRel.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.VeldeRel.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // check whether we have a file to load and if so start the loader
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.VeldeRel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // check whether we have a file to load and if so start the loader
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.VeldeRel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // check whether we have a file to load and if so start the loader
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into a cache file other than
     * the current one. SAVED fires autoplay and broadcasts DOWNLOADED whether or not the URI was
     * pending. CANCELLED and ERROR only end a pending entry, without notifying clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    String localFilePath = intent.getStringExtra("com.VeldeRel.extra.PATH");
                    // check whether the user wanted to play the file when ready
                    if (intent.getBooleanExtra("com.VeldeRel.extra.AUTOPLAY", false)) {
                        // trigger the play intent provided by the client
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.VeldeRel.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }
                    // The count is lowered only for a URI still marked pending, so an end already
                    // counted elsewhere is not counted twice.
                    if (isPendingDownload(uriString)) {
                        removePendingDownload(uriString);
                        // tell the world that the file download is now complete
                        broadcastDownloaded(uriString, localFilePath);
                        decrementActiveDownloads();
                    } else {
                        // tell the world that the file download is now complete
                        broadcastDownloaded(uriString, localFilePath);
                    }
                }
                return;
            }
            if ("com.VeldeRel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.KEY");
                if (uriString != null && uriString.length() > 0)
                    if (isPendingDownload(uriString)) {
                        removePendingDownload(uriString);
                        decrementActiveDownloads();
                    }
                return;
            }
            if ("com.VeldeRel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.VeldeRel.extra.KEY");
                if (uriString != null && uriString.length() > 0)
                    if (isPendingDownload(uriString)) {
                        removePendingDownload(uriString);
                        decrementActiveDownloads();
                    }
                return;
            }
        }
    }

    /**
     * The filename must not be null. A name marked not found, or the current file, is skipped;
     * otherwise the loader is asked to load it with MERGE_AND_DELETE. loadingFilename is left
     * alone, so a prefetch can run beside an ordinary load.
     */
    public final void prefetchFile(String filename) {
        if (filename.length() > 0) {
            // check that we don't know about this before scheduling a load
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound)
                if (!filename.equals(currentFilename)) {
                    // ask the loader to load the file and merge it into the current cache
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.VeldeRel.extra.FILENAME", filename);
                    intent.putExtra("com.VeldeRel.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
        }
    }

    /**
     * Saves the current map under currentFilename only when it changed after the last successful
     * save; before any file is selected the empty name makes startSave do nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Skipped for an empty name, a null map, or a save already running under the same name.
     * Starting a save under another name replaces savingFilename, so the earlier save's result no
     * longer matches and is ignored by AudioCacheSaverReceiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0)
            if (map != null)
                if (!filename.equals(savingFilename)) {
                    // initiate saving under the given filename
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // the saver finds the map by its filename
                    registerCacheMap(filename, map);
                    intent.putExtra("com.VeldeRel.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
    }

    @Override
    public final void setItemStatus(String uriString, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setStatus(uriString, state);
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true; equal stamps, including
     * both still 0 at start, give false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Attached to every map this service uses, both at construction and whenever a map is taken
     * from the registry, and turns delete outcomes into DELETED or ERROR broadcasts.
     */
    private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String itemName, String itemPath, boolean success) {
            if (success)
                broadcastDeleted(itemName, itemPath);
            else {
                String message = getString(R.string.unable_to_delete_file, itemPath);
                broadcastErrorMessage(itemName, message);
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above already exists here, but
     * itemListener below is still null; that is why statusListener is attached in onCreate and
     * setCurrentFile instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, which drives saveIfChanged, broadcasts
     * STATUS_CHANGE with the state's enum name and the item, and also reaches callbacks if one is
     * set.
     */
    private final ActiveTask.StatusListener itemListener = new ActiveTask.StatusListener() {

        @Override
        public void onStatusChanged(String itemName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.VeldeRel.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.VeldeRel.extra.STATUS", state.name());
            intent.putExtra("com.VeldeRel.extra.FILE", itemName);
            localBroadcastManager.sendBroadcast(intent);
            if (callbacks != null)
                callbacks.onStatusChanged(itemName, state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to reach this service's ActiveTask methods through a ServiceBinder wrapping
        // it.
        return new ServiceBinder<>(this);
    }

    /**
     * On Android O and later the "audio_cache" channel must exist before the download notification
     * is posted; it is low importance, hidden on the lock screen and has no badge, lights or
     * vibration. The null checks keep receivers from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced by a map of this service's own, so items are never
        // written into the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = itemListener;
        if (downloaderReceiver == null) {

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.VeldeRel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.VeldeRel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.VeldeRel.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.VeldeRel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.VeldeRel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.VeldeRel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.VeldeRel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.VeldeRel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.VeldeRel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.VeldeRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.VeldeRel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.VeldeRel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.VeldeRel.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.VeldeRel.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.VeldeRel.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no more results arrive. The change check and save run
     * while cacheMap is still set. The listeners are then detached, because the map can remain in
     * the static registry and would otherwise keep calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // make sure that the cache does not refer to us any more
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when no name is given: with FILENAME missing and currentFilename
     * "x", file "x" is used. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.VeldeRel.AudioCache.action.START")) {
        } else if (action.equals("com.VeldeRel.AudioCache.action.SAVE_CACHE")) {
            // fall back to the current filename if none was given
            String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only if hasChangedSinceSave is true; without
            // it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.VeldeRel.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("com.VeldeRel.AudioCache.action.LOAD_CACHE")) {
            // fall back to the current filename if none was given
            String filename = intent.getStringExtra("com.VeldeRel.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.VeldeRel.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.VeldeRel.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.VeldeRel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.VeldeRel.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.VeldeRel.extra.AUTOPLAY_INTENT");
            downloadFileI(uriString, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.VeldeRel.AudioCache.action.DELETE")) {
            String uriString = intent.getStringExtra("com.VeldeRel.extra.FROM_URI");
            deleteCachedFile(uriString);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

}

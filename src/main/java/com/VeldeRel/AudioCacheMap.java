package com.VeldeRel;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's entries, keyed by the audio URI. The map is saved as a serialised object;
 * its listeners are not saved and are attached again by AudioCacheService after loading.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Told when the map has deleted the file of an entry.
     */
    public interface DeleteListener {
        void onDeleted(String itemName, String itemPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient DeleteListener deleteListener;
    transient ActiveTask.StatusListener statusListener;
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem ensureItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The same URI always gives the same name; the extension of its last path segment is kept.
     */
    public String createFilename(String uriString) {
        String name = Uri.parse(uriString).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return UUID.nameUUIDFromBytes(uriString.getBytes()).toString() + extension;
    }

    /**
     * The folder of the cached files: the app's own folder on the shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.VeldeRel/files/audio_cache").getPath();
    }

    /**
     * Gives CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of the entry's file in getDirectory(), or "" when it has no file name. A key the
     * map does not hold is taken as a file name, as the screens pass CacheItem.fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).overwrite;
    }

    /**
     * Takes in the entries of other; an entry here whose file is cached is kept against one of
     * other that is not. A cached file replaced by another file is deleted.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String key = entry.getKey();
            CacheItem item = items.get(key);
            if (item != null && item.overwrite) {
                if (!entry.getValue().overwrite)
                    continue;
                if (!item.fileName.equals(entry.getValue().fileName))
                    deleteFile(key, getPath(key));
            }
            items.put(key, entry.getValue());
        }
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (deleteListener != null)
                    deleteListener.onDeleted(key, path, result);
            }
        }).execute(path);
    }

    public synchronized void setCached(String key, boolean cached) {
        ensureItem(key).overwrite = cached;
    }

    public synchronized void setFilename(String key, String fileName) {
        ensureItem(key).fileName = fileName;
    }

    public synchronized void setProgress(String key, int progress) {
        ensureItem(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            ensureItem(key).state = state;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}

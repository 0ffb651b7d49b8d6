package com.VeldeRel;

import java.io.Serializable;

/**
 * One entry of the audio cache map: the name of the cached file, the entry's state, whether the
 * file is held in the cache, and the playback position kept for it.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean overwrite;
    public int progress;

    /**
     * A fresh entry with no file and state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

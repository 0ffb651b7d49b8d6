/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and progress is written as a status name to
 * shared preferences, where the static helpers let other components poll it. A load stores its
 * playlist in a static slot. An expand reads that slot, builds a fuller playlist from four
 * string-array resources, puts it back in the slot and can chain into a save. A cancel request
 * arrives through onStartCommand on the main thread, and the worker sees it through volatile
 * fields.
 */
package com.VeldeRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio180581_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request; nothing in this class sets it back to false, so later LOAD and
     * EXPAND requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus; broadcastError copies it into its intent, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared by LOAD, EXPAND and SAVE and
     * by outside callers of getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist; // New loaded/expanded playlist
    
    public Radio180581_PlaylistManager() {        
        super("Radio180581_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit; a LOAD intent without that
     * extra falls back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent loadIntent = new Intent("com.VeldeRel.Radio180581.PlaylistManager.action.LOAD", null, context, Radio180581_PlaylistManager.class);
        loadIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filePath);
        loadIntent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast in this class goes through this instance, so it must exist before the
        // first queued intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this); // Use the local manager
    }

    @Override
    public void onDestroy() {
        // If the service is killed while saving the playlist, preserve the data
        if (status != PlaylistStatus.SAVING && 
                loader != null && 
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag a cancellation while the worker is busy. The
        // CANCEL intent is still passed to super below, which queues it, and onHandleIntent then
        // matches no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180581.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180581.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the path check, so isLoadingOrExpanding reports true from the start
                // of a load.
                setStatus(PlaylistStatus.LOADING);
                
                String filePath = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // A null or empty path fails at once; broadcastError leaves out the filename extra
                // when the path is null.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;                    
                }
                
                Playlist playlist = loadPlaylist(filePath, maxAgeMillis);

                // Checked before the success path, so a loader failure, the cancel flag, or an
                // expander left cancelled by an earlier EXPAND all overwrite the status set in
                // loadPlaylist with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    
                    return;
                }

                // Broadcast whether the playlist could be loaded
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent("com.VeldeRel.Radio180581.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Set the currently loaded playlist now, otherwise it could be null on the listener
                        setLoadedPlaylist(playlist);
                        
                        loadedIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filePath);
                        loadedIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // The status extra carries what loadPlaylist left, e.g. STALE when the file
                    // was older than the max age, or NOT_FOUND.
                    Intent loadedIntent = new Intent("com.VeldeRel.Radio180581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
                    loadedIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filePath);                    
                    
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else if ("com.VeldeRel.Radio180581.PlaylistManager.action.EXPAND".equals(action)) {                
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works only on a playlist already placed in the static slot by an earlier
                // LOAD or EXPAND.
                Playlist playlistToExpand = getLoadedPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistIdToExpand = playlistToExpand.id;
                
                int filesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
                String filePath = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                // The playlist is saved only when this is requested and the path is not null or
                // the empty string.
                boolean saveAfterExpanding = filePath != null && !"".equals(filePath) 
                        && intent.getBooleanExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                Playlist expandedPlaylist = null;
                
                // A cancel seen before expansion starts skips all resource reads.
                if (cancelled) {
                    expandedPlaylist = null;
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        expandedPlaylist = null;    
                        
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);
                            
                            // The folder settings are copied from the source playlist, so the
                            // expanded playlist keeps the same file locations.
                            expander.sourcePath = playlistToExpand.sourcePath;
                            expander.baseFolder = playlistToExpand.baseFolder;
                            expander.mediaFolder = playlistToExpand.mediaFolder;
                            expander.thumbFolder = playlistToExpand.thumbFolder;
                            
                            // The expansion runs synchronously on this worker thread; the four
                            // arrays are passed in the same order as their resource ids.
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                
                /*
                 * Note that a cancellation request will be detected only after the expansion is 
                 * completed.
                 */
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                    
                    return;
                }
                
                // Don't try to save the playlist if it's been cancelled
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is handed the playlist before the broadcast goes out and
                    // before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    // Notify EXPANDED event
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent("com.VeldeRel.Radio180581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Set the currently loaded playlist now, otherwise it could be null on the listener
                        setLoadedPlaylist(expandedPlaylist);
                        
                        expandedIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    
                    // The save runs on the same thread after the EXPANDED broadcast, so the status
                    // moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filePath);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }                
            }
            else if ("com.VeldeRel.Radio180581.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever is in the static slot; if that is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = getLoadedPlaylist();
                String filePath = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                
                savePlaylist(playlistToSave, filePath);
            }
        }
    }    
    
    /**
     * Returns a playlist only when the load succeeds and is fresh enough. Example with a max age
     * of 86400000: a timestamp 2 hours before now gives 7200000, which is within the limit, so the
     * result is FRESH; 30 hours gives 108000000, so the result is STALE and null is returned. A
     * timestamp later than now gives a negative age, which is STALE unless the max age is 0 or
     * less.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        
        // Stored in the field rather than a local, so onStartCommand and onDestroy can cancel this
        // load.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of this call.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long loadingMillis = now - loader.timestamp; 

                    if (maxAgeMillis <= 0 || (loadingMillis >= 0 && loadingMillis <= maxAgeMillis)) {
                        loadedPlaylist = loader.createPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This clause must stay before the IOException clause, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Reports every failure as the ERROR_SAVING status plus an error broadcast instead of
     * throwing.
     */
    private void savePlaylist(Playlist playlistToSave, String filePath) {
        // Don't return with an exception

        if (playlistToSave == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field; since the status is already SAVING, onDestroy will not cancel
        // this loader.
        loader = new Playlist.PlaylistLoader(playlistToSave); // Transfer the playlist
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filePath);

            setStatus(PlaylistStatus.SAVED);
            
            Intent savedIntent = new Intent("com.VeldeRel.Radio180581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            savedIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filePath);

            broadcaster.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }
    
    /**
     * The status extra is always present; the filename and playlist id extras are added only when
     * non-null, so receivers must expect either one to be missing.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent errorIntent = new Intent("com.VeldeRel.Radio180581.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
        
        if (filePath != null) {
            errorIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filePath);         
        }
        
        if (playlistId != null) {
            errorIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistId);     
        }

        broadcaster.sendBroadcast(errorIntent);
    }
    
    /**
     * commit writes synchronously, so the new status is already persisted when this returns and
     * readStatus in another component sees it straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) { 
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) { 
                prefsEditor.putString(KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }        
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;        
    }
    
    /**
     * Both helpers below read the persisted value, so they reflect the last setStatus call, even
     * one made by a service instance that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static final private String PREFS_NAME = "com.VeldeRel.Radio180581.PlaylistManager";
    static final private String KEY_STATUS = "STATUS";
    /**
     * Matches the start of this service's action and broadcast names, but not the extra keys,
     * which use a shorter prefix.
     */
    static final private String PACKAGE_PREFIX = "com.VeldeRel.Radio180581.PlaylistManager.";
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static public String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
}

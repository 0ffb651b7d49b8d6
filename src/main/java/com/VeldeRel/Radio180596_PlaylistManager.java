/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts. The current
 * PlaylistStatus is kept both in a volatile field and in private shared preferences, so other
 * components can query it through readStatus and the isLoading, isSaving and isExpanding helpers.
 * A loaded playlist is cached in a static field. ACTION_EXPAND needs an earlier load or
 * setLoadedPlaylist to fill that cache, and it replaces the cache with the expanded result.
 * ACTION_CANCEL is intercepted in onStartCommand on the calling thread, so it can flag a loader or
 * expander that is already running.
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

public class Radio180596_PlaylistManager
    extends IntentService
{
    /**
     * The name passed to super names the worker thread. Status starts as UNKNOWN only in memory;
     * the stored preference is untouched until setStatus runs.
     */
    public Radio180596_PlaylistManager()
    {
        super("Radio180596_PlaylistManager");
        
        // Start out in the UNKNOWN state as far as the status of the playlist is concerned
        status = PlaylistStatus.UNKNOWN;
    }    

    
    /**
     * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 turns off the
     * staleness check in loadPlaylist, so a saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(com.VeldeRel.Radio180596_PlaylistManager.ACTION_LOAD, null, context, Radio180596_PlaylistManager.class);
        result.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    
    /**
     * Updates the field and persists the enum name under STATUS with a synchronous commit, so a
     * readStatus call from another component sees it once this returns. If the preferences or
     * editor are null, only the field changes.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    
    /**
     * EXPANDING counts as both loading and saving, so it makes both this and isSaving true. Every
     * other status, UNKNOWN included, gives false here except LOADING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean result = false;
        switch (readStatus(context))
        {
        case LOADING:
        case EXPANDING:
            result = true;
            break;
        }
        return result;
    }
    
    
    static boolean isSaving(ContextWrapper context)
    {
        boolean result = false;
        switch (readStatus(context))
        {
        case SAVING:
        case EXPANDING:
            result = true;
            break;
        }
        return result;
    }

    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    public static String getPreferencesName()
    {
        return com.VeldeRel.Radio180596_PlaylistManager.PREFERENCES_NAME;
    }
    
    
    /**
     * Sends BROADCAST_ERROR carrying the current status name, so callers set the failure status
     * before calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Tell the activities that something went wrong
        Intent intent = new Intent();
        intent.setAction(com.VeldeRel.Radio180596_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Seeds the static cache that ACTION_EXPAND and ACTION_SAVE read from.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    
    /**
     * Loads the file through a new loader, which is stored in the field so that cancellation can
     * reach it, then builds the playlist. Returns null when the load is cancelled, failed, stale
     * or hit an I/O error. Status becomes STALE, NOT_FOUND or ERROR_LOADING in the last three
     * cases, while a cancelled or failed loader leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist result = null;
        try
        {
            // The time is taken before loading, so the playlist's age is measured from the start
            // of this request.
            long now = System.currentTimeMillis();
            
            // Try to load the playlist
            loader.load(this, filename);
            
            // If the load was cancelled or failed, just return without a playlist
            if (loader.isCancelled() || loader.hasFailed())
                return result;

            // Check whether the age of the playlist requires it to not be used
            long playlistAge = now - loader.timestamp;
            // Example: with the default max age of 86,400,000 ms, a playlist saved 25 hours ago
            // has an age of 90,000,000 ms and is rejected as STALE. A negative age, meaning a
            // timestamp in the future, is rejected too. A max age of 0 or less skips the check.
            if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            // Only a playlist that passed the age check reaches AudioService, and only after
            // status is FRESH.
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return result;
    }


    /**
     * Writes the playlist through a new loader and broadcasts BROADCAST_PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            // SAVING is set before the write so that onDestroy leaves this loader running instead
            // of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(com.VeldeRel.Radio180596_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    
    /**
     * Loader, expander and status are volatile because onStartCommand and onDestroy read or cancel
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    
    // Cached playlist, for situations where the expansion produces a new playlist
    private static Playlist loadedPlaylist;
    
    // For broadcasting changes in status of loading
    private LocalBroadcastManager broadcaster;
    
    // Used to avoid sending results to the activity after cancellation
    private volatile boolean cancelled;
    
    
    /**
     * The broadcaster must exist before any intent is handled, since every branch of
     * onHandleIntent may broadcast.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    /**
     * A save in progress is left to finish. A running or pending loader is marked CANCELLED by
     * setting its state directly, and an active expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // Stop playlist loading and expansion, unless a save is in progress
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }


    /**
     * Runs on the calling thread before the intent is queued, so a cancel reaches a request that
     * is already running in onHandleIntent. The cancel intent is still passed to super, and the
     * ACTION_CANCEL branch of onHandleIntent does no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && com.VeldeRel.Radio180596_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
    
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles one intent at a time on the worker thread and dispatches on its action; unknown
     * actions do nothing. Each branch first sets an in-progress status so that readStatus callers
     * can see the work under way.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (com.VeldeRel.Radio180596_PlaylistManager.ACTION_LOAD.equals(action))
        {
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            // LOAD
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME);
            // A missing extra falls back to the one-day MAX_AGE_MILLISECS, while createLoadIntent
            // passes 0 to turn the check off.
            long maxAgeMillisecs = intent.getLongExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This local shadows the static cache. The cache is written below through
            // this.loadedPlaylist, and only once the load has succeeded.
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Any of these cancellation signals turns the outcome into CANCELLED_LOADING, even
            // when a playlist was loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (loadedPlaylist != null)
            {
                if (loadedPlaylist != null)
                {
                    // Tell the activity that the playlist is ready to be played
                    Intent broadcast = new Intent();
                    broadcast.setAction(com.VeldeRel.Radio180596_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Cache it, in case the loaded playlist is expanded
                    this.loadedPlaylist = loadedPlaylist;
                    broadcast.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcast.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else
            {
                // Tell the activity that no playlist could be loaded
                Intent broadcast = new Intent();
                broadcast.setAction(com.VeldeRel.Radio180596_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader failed without an exception, so receivers can tell these cases apart.
                broadcast.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_STATUS, status.name());
                broadcast.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (com.VeldeRel.Radio180596_PlaylistManager.ACTION_EXPAND.equals(action))    
        {
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            // EXPAND
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works on whatever the static cache holds, whether from a previous load, an
            // expand or setLoadedPlaylist. An empty cache ends in ERROR_EXPANDING.
            Playlist loadedPlaylist = this.loadedPlaylist;
            if (loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            String id = loadedPlaylist.id;
            
            // Absent ids default to 0. getStringArray throws Resources.NotFoundException for an id
            // it cannot find, and that exception propagates out of this method.
            int filesResourceId = intent.getIntExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILES_RES_ID, 0);                    
            int titlesResourceId = intent.getIntExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_TITLES_RES_ID, 0);    
            int descriptionsResourceId = intent.getIntExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

            int trackTypesResourceId = intent.getIntExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a non-empty filename. For example,
            // the flag set with an empty filename gives false, and nothing is saved.
            boolean saveAfterExpanding = (filename != null) && !"".equals(filename) && (intent.getBooleanExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander is stored in the field before expand runs, so onStartCommand
                    // and onDestroy can cancel it partway through.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.location = loadedPlaylist.location;
                        expander.author = loadedPlaylist.author;
                        expander.description = loadedPlaylist.description;
                        expander.image = loadedPlaylist.image;                        
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // A cancellation during expansion overrides any result. The expanded playlist is
            // dropped, and the cache keeps the loaded one.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
                 
            if (expandedPlaylist != null)
            {
                // EXPANDED is set before the broadcast and the optional save, and the save then
                // moves status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service, the cache and the broadcast all move to the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    // Tell the activity that the expanded playlist is ready
                    Intent broadcast = new Intent();
                    broadcast.setAction(com.VeldeRel.Radio180596_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Cache the expanded playlist so that the activity can discover it later
                    this.loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                
                // If asked to do so, save the expanded playlist using the provided filename
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else
            {
                // No expanded playlist was produced, for example because getResources returned
                // null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }            
        } else if (com.VeldeRel.Radio180596_PlaylistManager.ACTION_SAVE.equals(action))    
        {
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            // SAVE
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever the cache holds, which after an expand is the expanded playlist. A
            // null cache or a missing filename fails inside savePlaylist with ERROR_SAVING.
            final Playlist loadedPlaylist = this.loadedPlaylist;
            final String filename = intent.getStringExtra(com.VeldeRel.Radio180596_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (com.VeldeRel.Radio180596_PlaylistManager.ACTION_CANCEL.equals(action))    
        {
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
            // CANCEL
            // ***************************************************************************************************************************************
            // ***************************************************************************************************************************************
        }
    
        return;
    }

    
    /**
     * One day: 24*60*60*1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    static final long MAX_AGE_MILLISECS = 24*60*60*1000;

   
    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL is also intercepted in onStartCommand.
     */
    static final String ACTION_EXPAND = "com.VeldeRel.Radio180596.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.VeldeRel.Radio180596.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.VeldeRel.Radio180596.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.VeldeRel.Radio180596.PlaylistManager.action.CANCEL";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.VeldeRel.Radio180596.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.VeldeRel.Radio180596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.VeldeRel.Radio180596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.VeldeRel.Radio180596.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.VeldeRel.Radio180596.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so senders and receivers must use
     * these constants and not retyped strings.
     */
    static final String EXTRA_FILENAME = "com.VeldeRel.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.VeldeRel.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Differs from STATUS_PREFERENCES only by the trailing dot, so as a preferences name it refers
     * to a separate file from the one holding the status.
     */
    static final String PREFERENCES_NAME = "com.VeldeRel.Radio180596.PlaylistManager.";

    // Shared preferences file and key that hold the current status
    static final String STATUS_PREFERENCES = "com.VeldeRel.Radio180596.PlaylistManager";
    /**
     * The key under which setStatus stores the enum name and readStatus reads it back with
     * valueOf.
     */
    static final String STATUS = "STATUS";
}

/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome twice: as a PlaylistStatus stored in shared preferences, and as a local broadcast whose
 * action starts with ACTION_PREFIX. onHandleIntent picks the work by intent action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes currentPlaylist through savePlaylist. The static currentPlaylist and
 * the static status readers let other components see results without a service instance. CANCEL is
 * handled in onStartCommand, which sets flags that the running handler checks once its work
 * returns.
 */
package com.VeldeRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio180598_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Both incoming actions (action.LOAD, action.EXPAND, action.SAVE, action.CANCEL) and outgoing
	 * broadcasts (broadcast.ERROR, broadcast.PLAYLIST_LOADED and others) are this prefix plus a
	 * suffix, so receivers must match the full string.
	 */
	final static String ACTION_PREFIX = "com.VeldeRel.Radio180598.PlaylistManager.";
	/**
	 * The only key written to this preferences file is "STATUS", which holds a PlaylistStatus
	 * constant name.
	 */
	final static String SHARED_PREFS_NAME = "com.VeldeRel.Radio180598.PlaylistManager";

    /**
     * Static, so it outlives one service instance within the process; it is replaced after a
     * successful load or expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError copies this value into its STATUS extra, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel the operation running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	
    public Radio180598_PlaylistManager() {
        super("Radio180598_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent result = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio180598_PlaylistManager.class);
    	result.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// in milliseconds
    	return result;
    }
    
    /**
     * Returns null on every failure; STALE, NOT_FOUND or ERROR_LOADING is set for those cases, but
     * a loader that reports cancelled or failed leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
    	Playlist result = null;
		loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
    		try {
    			// The age is measured from the moment loading began, not from when it finished.
    			final long start = System.currentTimeMillis();
    			loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed())
                    return result;
    			// A positive maximum age rejects playlists stored too long ago (or in the future)
    			final long age = start - loader.timestamp;
    			if(maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
    				setStatus(PlaylistStatus.STALE);
    				return result;
    			}
    			result = loader.createPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
    		} catch(final FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch(final IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }

    /**
     * Static so any ContextWrapper can read the stored status; it returns UNKNOWN when nothing is
     * stored. Enum.valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    
		return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast. An IOException leaves saved false, so both failures share that path, while
     * success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns the static readers in other components see
     * the new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
		    final SharedPreferences.Editor editor = preferences.edit();
	        if(editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
		}
    }
    
    /**
     * The FILENAME and PLAYLIST_ID extras are added only when non-null; STATUS is always present.
     */
    private void broadcastError(final String filename, final String playlistID) {
    	final Intent intent = new Intent();
    	intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null)
    		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
    	if(playlistID != null)
    		intent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    	broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An expansion in progress counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports true while expanding as well as while saving.
     */
    static boolean isSaving(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * The broadcast manager must exist before any intent is handled, because every result is
	 * announced through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left running while the status is SAVING, so a save in progress can finish; a
	 * running or pending expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the IntentService worker thread; a null intent is
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String action;
        if(intent == null)
            return;
        action = intent.getAction();
		if((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
			// Default of 86400000 ms = 24 × 60 × 60 × 1000, one day.
			final long maxAgeMS = intent.getLongExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// one day
			if(filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMS);
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is dropped with CANCELLED_LOADING instead of being broadcast.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
				}
                else if(playlist != null) {
			    	if(playlist != null) {
				    	final Intent outputIntent = new Intent();
				    	outputIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				    	outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Stored before the broadcast, so receivers of PLAYLIST_LOADED can fetch
			    		// it through getCurrentPlaylist.
			    		currentPlaylist = playlist;
				    	outputIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
		    			outputIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    	broadcastManager.sendBroadcast(outputIntent);
			    	}
                } else {
                    // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the loader itself failed.
                    final Intent outputIntent = new Intent();
                    outputIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outputIntent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
                    outputIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outputIntent);
                }
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            final Playlist oldPlaylist = currentPlaylist;
            Playlist expansion = null;
            String oldPlaylistID = null;
            String filename = null;
            boolean save = false;
            if(oldPlaylist != null) {
                oldPlaylistID = oldPlaylist.id;
                // Each ID defaults to 0, and Resources.getStringArray throws for an ID of 0, so
                // callers must supply all four arrays.
                final int filesResID = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResID = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                // Saving happens only when SAVE_AFTER_EXPANDING is true and a non-empty filename
                // was given.
                if (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    save = true;

                // This cancel check comes before any resources are read, so a cancel that arrived
                // earlier skips the expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] types = resources.getStringArray(typesResID);
                            // The metadata is copied from the old playlist; only the tracks come
                            // from the four arrays, passed in file, title, description, type
                            // order.
                            expander.description = oldPlaylist.description;
                            expander.info = oldPlaylist.info;
                            expander.creator = oldPlaylist.creator;
                            expander.image = oldPlaylist.image;
                            expansion = expander.expand(fileNames, titles, descriptions, types).build();
                        }
                    }
                }
                // An expander cancellation outranks a successfully built expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
                else if (expansion != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expansion, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expansion);
                    if (expansion != null) {
                        final Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers of PLAYLIST_EXPANDED can read the expansion through
                        // getCurrentPlaylist, since it is stored before sending.
                        currentPlaylist = expansion;
                        outputIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                    // The save runs after the expansion has been broadcast; savePlaylist sets its
                    // own SAVING, SAVED or ERROR_SAVING status and broadcasts.
                    if (save) {
                        savePlaylist(expansion, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            } else {
                // With no current playlist there is no ID to report, so both extras are omitted.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
		} else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING
			// otherwise.
			setStatus(PlaylistStatus.SAVING);
            savePlaylist(Radio180598_PlaylistManager.currentPlaylist, intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME"));
		} else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, so a CANCEL reaches the handler already
	 * busy on the worker thread; the superclass call still follows so IntentService start handling
	 * is kept.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null)
			if((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
}

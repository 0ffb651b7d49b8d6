/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents, and reports each outcome through local broadcasts. Every status change goes
 * through setStatus, which keeps the status in a volatile field and also commits it to shared
 * preferences, so the static readStatus and is... checks can query it from other components. The
 * current playlist lives in a static field: LOAD fills it, EXPAND replaces it with the expanded
 * copy, and SAVE writes out whatever it holds. CANCEL is acted on in onStartCommand, on the
 * calling thread, so it can mark the loader or expander cancelled while the worker thread is still
 * busy with another intent.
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

public class Radio180594_PlaylistManager extends IntentService {
	
	/**
	 * Written by CANCEL on the calling thread and read on the worker thread, hence volatile. It is
	 * never reset in this instance, so every later LOAD and EXPAND handled by the same instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, as is the loader below, so that onStartCommand and onDestroy can reach the
	 * running job to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Static, so the playlist outlives this service instance and is shared by successive LOAD,
	 * EXPAND and SAVE intents.
	 */
	private static Playlist loadedPlaylist; //current loaded playlist
	private android.support.v4.content.LocalBroadcastManager broadcaster;	
	
	public static String getActionPrefix() {
		return("com.VeldeRel.Radio180594.PlaylistManager.");
	}
	
	public Radio180594_PlaylistManager() {super("Radio180594_PlaylistManager");}
		
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent falls back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.VeldeRel.Radio180594.PlaylistManager.action.LOAD",
				null, ctx, Radio180594_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}
	
	/* Returns null if the file is missing, unreadable, cancelled or
	 * older than maxAgeMillisecs (when maxAgeMillisecs > 0). */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading starts, so a CANCEL arriving mid-load can set its
		// state.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {		
			try {
				// The age is measured from the time just before loading. With a max age of
				// 86400000 and a file timestamp 90000000 ms old, fileMillis exceeds the limit, so
				// the status becomes STALE and null is returned.
				long threshold = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load sets no status here, so the status stays LOADING. The
				// caller then checks for cancellation.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long fileMillis = threshold - playlistFile.timestamp;
				boolean expired = false;
				// A timestamp in the future gives a negative age, and that also counts as expired.
				if (maxAgeMillisecs > 0 && (fileMillis < 0 
						|| fileMillis > maxAgeMillisecs)) expired = true;
				if (expired) {
					setStatus(PlaylistStatus.STALE);	
				} else {
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				} //ended if
			} catch (FileNotFoundException notFound) {				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException readError) {
				readError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistMgrPrefs = ctxWrapper.getSharedPreferences("com.VeldeRel.Radio180594.PlaylistManager", Context.MODE_PRIVATE);  
		if (playlistMgrPrefs != null && playlistMgrPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(playlistMgrPrefs.getString("STATUS", status.name()));
		}
		return(status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
		return;
	}
		
	/* Playlist Manager never saves a null playlist or to an empty
	 * filename; either case is reported as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// On success the method returns right after the PLAYLIST_SAVED broadcast. An IOException
		// falls through to the same ERROR_SAVING path as invalid input.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) { 
				try {
					playlistFile.save(this, filename);
	   				setStatus(PlaylistStatus.SAVED);
	   				//Broadcast to notify caller of successful save
	   				Intent intent = new Intent();
	   				intent.setAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_SAVED");
	   				intent.addCategory(Intent.CATEGORY_DEFAULT);
	   				intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
	   				broadcaster.sendBroadcast(intent);
	   				return;
				} catch (IOException error) { 
					error.printStackTrace();
				}
			} 
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus in another component sees the new status as
		// soon as this returns.
		SharedPreferences playlistMgrPrefs = getSharedPreferences(
				"com.VeldeRel.Radio180594.PlaylistManager", Context.MODE_PRIVATE);		
		if (playlistMgrPrefs != null){
			SharedPreferences.Editor playlistMgrPrefsEdit = playlistMgrPrefs.edit();
			if (playlistMgrPrefsEdit != null ) {
				playlistMgrPrefsEdit.putString("STATUS", status.name());
				playlistMgrPrefsEdit.commit();
			}
		}
		return;	
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
		return;
	}
	
	static Playlist getCurrentPlaylist() {
		return(loadedPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return(readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load or expansion still in progress is cancelled, but a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && //Should finish saving before stopping
				(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy(); 
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {		
			final String action = intent.getAction();
			if ("com.VeldeRel.Radio180594.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is validated, so readStatus can briefly
				// report LOADING even for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
				final long maxChronAgeMillisecs = 
						 intent.getLongExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								 				86400000L);			
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxChronAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load is reported as
				// CANCELLED_LOADING even when a playlist came back.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
						|| (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) { 
					//Broadcast to notify caller of successful load
					if (playlist != null) {
							Intent saveIntent = new Intent();
							saveIntent.setAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_LOADED");
							saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
							saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(saveIntent);	
					}	
				} else {
				// The status sent here says why no playlist came back: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader failed without throwing.
				Intent saveIntent = new Intent();
				saveIntent.setAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
				saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(saveIntent);
				}
				return;
			} //end LOAD
			
			else if ("com.VeldeRel.Radio180594.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String loadError = "";
				Playlist oldPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				// Expansion needs a playlist already loaded. Without one, ERROR_EXPANDING is
				// broadcast with no playlist id.
				if (oldPlaylist != null) {
					// Holds the old playlist's id, which is what the error broadcasts below
					// report.
					loadError = oldPlaylist.id;
					// The four extras name string-array resources and are passed to getStringArray
					// as given.
					int filesId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
					boolean writeBlank = filename != null && !"".equals(filename);
					// Saving after expansion happens only if it was requested and a non-empty
					// filename was given.
					boolean autosave = intent.getBooleanExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && writeBlank;
					
					if (!cancelled) {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) { 
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String [] files = res.getStringArray(filesId);
									String [] titles = res.getStringArray(titlesId);
									String [] descriptions = res.getStringArray(descriptionsId);
									String [] trackTypes = res.getStringArray(trackTypesId);
									expander.station = oldPlaylist.station;
									expander.genre = oldPlaylist.genre;
									expander.description = oldPlaylist.description;
									expander.logo = oldPlaylist.logo;
									// The expander takes the old playlist's id, name and metadata,
									// and builds the new playlist from the four arrays.
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									
								} //ended expander not null
							} //ended res not null
						} //ended old playlist not null
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					//Expansion was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadError);
						return;
					} 
					if (newPlaylist != null) {
						// Order on success: status EXPANDED, AudioService notified, static
						// playlist replaced, broadcast sent, then the optional save. The save
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent saveIntent = new Intent();
							saveIntent.setAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(saveIntent);
						}
						if (autosave) savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadError);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} //end EXPAND
			
			else if ("com.VeldeRel.Radio180594.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String overwrite = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
				// Saves the static playlist, which may be null. A null playlist or a missing
				// filename ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist, overwrite);
				return;
			} //end SAVE
		}
		return;
	} //end onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel flag is set before the service is stopped. The CANCEL intent is still
			// passed to super and queued, but onHandleIntent has no branch for it.
			if ("com.VeldeRel.Radio180594.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		} 
		return(super.onStartCommand(intent, flags, id));
	}
	
}

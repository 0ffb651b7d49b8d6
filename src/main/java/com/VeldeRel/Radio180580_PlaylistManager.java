/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static readStatus and
 * is... helpers can query progress from any context. A load stores its result in the static
 * currentPlaylist. An expand reads that playlist, builds a new one from string-array resources
 * named by the intent, replaces currentPlaylist with it and may save it, while a save writes
 * currentPlaylist to a file. Cancel requests are caught in onStartCommand on the main thread and
 * flagged through volatile fields that the worker checks.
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

public class Radio180580_PlaylistManager extends IntentService{	
   
	// Prefix of the Intent actions used when our PlaylistManager broadcasts 
	// intents, also the name of its shared preferences (without the last dot)
	private static final String NAMESPACE = "com.VeldeRel.Radio180580.PlaylistManager.";
	
	// Extras of the load intent
	static final String EXTRA_EXTRA_KEY_FILENAME = "com.VeldeRel.PlaylistManager.extra.FILENAME";
	/**
	 * EXTRA_EXTRA_KEY_FILENAME above holds the same string as EXTRA_KEY_FILENAME, so the filename
	 * that createLoadIntent stores is read back with EXTRA_KEY_FILENAME in onHandleIntent.
	 */
	static final String EXTRA_EXTRA_KEY_MAX_AGE_MILLISECS = "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Intent actions
	private static final String ACTION_LOAD_PLAYLIST = NAMESPACE + "action.LOAD";	
	private static final String ACTION_EXPAND_PLAYLIST = NAMESPACE + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = NAMESPACE + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = NAMESPACE + "action.CANCEL";
	
	// Broadcasted intent actions 
	private static final String BROADCAST_ERROR = NAMESPACE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Intent keys
	private static final String EXTRA_KEY_FILENAME = "com.VeldeRel.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_KEY_PLAYLIST_ID = "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_KEY_FILES_RES_ID = "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_STATUS = "com.VeldeRel.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Honoured only when the expand intent also carries a non-empty filename.
	 */
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Shared preferences
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
	 * cancel work in progress, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set when a cancel intent arrives and never reset within this service instance; load and
	 * expand both check it.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static so the loaded or expanded playlist outlives the service instance, which an
	 * IntentService stops once its queue drains; expand and save read it from here.
	 */
	private static Playlist currentPlaylist;
	
	public Radio180580_PlaylistManager() {		
		super("Radio180580_PlaylistManager");
	}
	
	/**
	 * Caller should call this method to create the intent that loads
	 * a playlist file. 
	 * 
	 * @return an intent holding the name of the playlist file to be
	 * 	       loaded, with no limit on the age of the file.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFileName) {
		
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Radio180580_PlaylistManager.class);
		i.putExtra(EXTRA_EXTRA_KEY_FILENAME, playlistFileName);
		// A max age of 0 disables the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would fall back to a one-day limit.
		i.putExtra(EXTRA_EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	/**
	 * Loads the saved playlist if it is less than 'maxAgeMilliSecs' old.
	 * If it is older than 'maxAgeMilliSecs' it won't be loaded, but 
	 * 'status' in the preferences will be set to 'stale'. A 'maxAgeMilliSecs'
	 * of zero or less means no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		// Assigned to the field before loading starts, so a cancel arriving on the main thread can
		// mark this loader cancelled.
		playlistIo = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistIo != null) {
			try {				
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				
				// If a stop was requested or it's done don't bother doing anything 
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					return playlist;
				}
				
				// now is taken before the load, so the time the load itself takes doesn't count
				// toward the age.
				long age = now - playlistIo.timestamp;
				
				// For example, with a limit of 3,600,000 ms a file stamped 30 minutes ago gives an
				// age of 1,800,000 and is loaded. A file stamped two hours ago, or stamped in the
				// future so that the age is negative, is marked STALE and yields null.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {  
					
					setStatus(PlaylistStatus.STALE);
					return null;
				} 
				
				playlist = playlistIo.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {	
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	/**
	 * @return read the status from a shared preference
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences file name is NAMESPACE without its trailing dot, the same name setStatus
		// writes to.
		SharedPreferences preferences = context.getSharedPreferences(NAMESPACE.substring(0, NAMESPACE.length() - 1), MODE_PRIVATE);
		
		if (preferences != null) {
			
			if (preferences.contains(PREF_STATUS)) {			
				// The stored string is a PlaylistStatus name written by setStatus; valueOf maps it
				// back to the constant.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
		
	/**
	 * Receivers can use this prefix to match the broadcast actions, since every action is built
	 * from it.
	 */
	public static String getActionPrefix() {
		
		return NAMESPACE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
		
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, as in a save before any load, or a null or empty filename records
		// ERROR_SAVING and broadcasts an error without touching any file.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistIo here means that onDestroy and a cancel request now see the saving
		// loader.
		playlistIo = new Playlist.PlaylistLoader(playlist);
		
		if (playlistIo != null) {			
			try {				
				playlistIo.save(this, filename);	
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);		
				broadcastError(filename, null);
			}					
		}						
	}
	
	private void setStatus(PlaylistStatus status) 
	{	
		this.status = status;
		
		// Uses the same preferences file as readStatus, and commit writes synchronously, so a
		// status query made right after this returns the new value.
		SharedPreferences preferences = getSharedPreferences(NAMESPACE.substring(0, NAMESPACE.length() - 1), MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}			
		}		
	}
	
	private void broadcastError(String playlistFileName, 
			                    String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The error carries the current status, so receivers can tell a loading, expanding, saving
		// or cancelled failure apart.
		broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFileName);			
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);	
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		// Expanding counts as loading, so callers waiting for a playlist also wait while an expand
		// runs.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}
		
	@Override
	public void onDestroy() {

		// A save in progress is left to finish; a loader is marked cancelled only when it isn't
		// saving and is still running or pending.
		if ((status != PlaylistStatus.SAVING) && 
			(playlistIo != null)) {
			
			if (playlistIo.isRunning() || playlistIo.isPending()) {
						
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
				
			expander.cancel();
		}
				
		super.onDestroy();
	}
   
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
				
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// Without this extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMS = intent.getLongExtra(EXTRA_EXTRA_KEY_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				// An absent or empty filename skips loading and broadcasts an error with status
				// ERROR_LOADING.
				if ( (playlistFileName != null) && !"".equals(playlistFileName) ) {					

					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMS);
										
					// A cancel can come through the cancelled flag, the loader or an expander left
					// from an earlier request. Any of them turns the result into CANCELLED_LOADING
					// and an error broadcast, even if a playlist was loaded.
					if (!cancelled && ((playlistIo == null) || !playlistIo.isCancelled()) && ((expander == null) || !expander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared currentPlaylist before
								// receivers are told, so a receiver can read it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFileName);
								broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(broadcastIntent);										
							}
						} else {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, such as STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFileName);
							
							broadcaster.sendBroadcast(broadcastIntent);
						}							

					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(playlistFileName, null);
					}
				} else {	
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(playlistFileName, null);
				}
										
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist.PlaylistExpander expander = null;				
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one the request ends as ERROR_EXPANDING.
				Playlist loadedPlaylist = Radio180580_PlaylistManager.currentPlaylist;
				
				if (loadedPlaylist != null) {
				
					String index = loadedPlaylist.id;
					
					Resources res = null;
					// Each resource id must name a string array, and the four arrays are passed to
					// the expander in this order.
					int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					
					boolean saveAfter = ((filename != null) && !"".equals(filename)) ? intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false) : false;
					
					// A cancel received before expansion starts ends the request here, before any
					// resources are read.
					if (cancelled) {	
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if ( (loadedPlaylist != null) && ((res = getResources()) != null)) {	
							
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							
						if (expander != null)
						{		
							// Published to the field so that onStartCommand and onDestroy can
							// cancel this expansion.
							this.expander = expander;
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The playlist metadata is copied from the loaded playlist onto the
							// expander before expanding.
							expander.title = loadedPlaylist.title;
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description; 
							expander.category = loadedPlaylist.category;
							
							playlist = expander.expand(files, 
									titles, 
									descriptions, 
									trackTypes)
									.build();							
						}										
					}
										
					// A cancelled expansion is reported as cancelled even if expand returned a
					// playlist.
					if ( (this.expander != null) && this.expander.isCancelled() ) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, loadedPlaylist.id);
					} else if (playlist != null) {						
							
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
							
						if (playlist != null) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later save
							// request writes the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast on the same worker thread,
						// moving the status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}							
					} else {						
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, index);
					}								
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
										
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
						
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at the moment this intent is handled.
				savePlaylist(Radio180580_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));

			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {

			}			
		}		
	}
	
	/**
	 * Handle a request to cancel the currently active transaction. 
	 */
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		
		if (intent != null) {
		
			final String action = intent.getAction();
		
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, so a cancel sent there would wait behind the very work it should
			// stop.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				
				cancelled = true;
				
				if (playlistIo != null) {				
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
										
					expander.cancel();
				}
				
				// stopSelf asks the service to stop, and onDestroy then cancels any loader or
				// expander that is still running.
				stopSelf();
			}
		}
				
		// The cancel intent is still passed on and queued, where the cancel branch of
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

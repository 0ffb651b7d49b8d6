/*
 * Runs playlist work on a background worker as an IntentService. Load intents read a playlist file
 * and check its age. Expand intents build a fuller playlist from string-array resources and can
 * then save it, and save intents write the current playlist to a file. Each step records its
 * status both in a volatile field and in shared preferences, so static helpers such as getStatus
 * and isLoadingOrExpanding can read it from other components. The latest loaded or expanded
 * playlist is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist, outcomes go out as local broadcasts, and cancel intents are caught in
 * onStartCommand so they can stop work already in progress.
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

public class Radio180603_PlaylistManager extends IntentService 
{
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	public static final String STATE_STATUS = "STATUS";
	public static final String PREFS_NAME = "com.VeldeRel.Radio180603.PlaylistManager";
	
	/**
	 * Static, so the playlist outlives any single instance of this service; load and expand
	 * replace it only when they succeed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Radio180603_PlaylistManager() 
	{
		super("Radio180603_PlaylistManager");
	}

	private static final String ACTION_LOAD = "com.VeldeRel.Radio180603.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.VeldeRel.Radio180603.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.VeldeRel.Radio180603.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.VeldeRel.Radio180603.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.VeldeRel.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.VeldeRel.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.VeldeRel.Radio180603.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check, whereas an intent
	 * without this extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio180603_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and,
	 * if maxAgeMillisecs is positive, the file's timestamp is no older than that. Otherwise it
	 * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left as it was
	 * when the loader reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		Playlist playlist = null;
		try 
		{
			// The time is taken before loading, so a slow load does not add to the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long age = now - loader.timestamp;
			// Example: with the 86,400,000 ms default, a timestamp 90,000,000 ms before now is
			// stale. A timestamp in the future gives a negative age and is also treated as stale.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) 
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told of the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException extends IOException and is caught first, so a missing file is
			// reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus in any instance, or UNKNOWN when none was
	 * stored. valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) 
		{
			if (prefs.contains(STATE_STATUS)) 
			{
				result = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Prefix shared by the action and broadcast names, though not by the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.VeldeRel.Radio180603.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio180603_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it moves through
	 * SAVING to SAVED or ERROR_SAVING and broadcasts the saved filename or an error.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename)
	{
		if (playlist == null || outputFilename == null || "".equals(outputFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try
		{
			loader.save(
					this, 
					outputFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, outputFilename);
			broadcaster.sendBroadcast(intent);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}
	}
	
	/**
	 * Commits synchronously, so the static status helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status, so they reflect the last state written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return 
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
		;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return 
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, and it is set before any intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish, while a running or pending load or expansion is marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread one intent at a time, so a load, an expand and a save queued
		// in that order see each other's results through currentPlaylist.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// by default, a playlist counts as stale 24 hours after its creation:
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24l * 60l * 60l * 1000l);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: if the cancel flag is set or either worker
					// was cancelled, the loaded playlist is dropped and a CANCELLED_LOADING error
					// is sent.
					if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (null != playlist) {
						if (null != playlist) {
							Intent localIntent;
							localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored only on success, so a failed load leaves the previous
							// playlist in place.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						return;
					}
				}
				
				{
					// Reached when loadPlaylist returned null; the status extra tells receivers
					// why, such as STALE or NOT_FOUND.
					Intent localIntent;
					localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());

					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expansion left, so it
				// needs an earlier successful load or a call to setCurrentPlaylist.
				final Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist refinedPlaylist = null;
				final String playlistId = rawPlaylist.id;
				final int filesRid;
				final int titlesRid;
				final int descriptionsRid;
				final int trackTypesRid;
				String outputFilename;
				final boolean saveWhenExpanded;
				
				filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when a non-empty filename is given and the flag is true; a
				// filename alone is not enough.
				saveWhenExpanded = outputFilename != null && !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Catches a cancel that arrived while this intent was still queued, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else
				{
					final Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(
								rawPlaylist.id,
								rawPlaylist.name);
						if (expander != null) 
						{
							String[] files = resources.getStringArray(filesRid);
							String[] titles = resources.getStringArray(titlesRid);
							String[] descriptions = resources.getStringArray(descriptionsRid);
							String[] trackTypes = resources.getStringArray(trackTypesRid);
							// Descriptive metadata is copied from the raw playlist so the expanded
							// one keeps it.
							expander.creator = rawPlaylist.creator;
							expander.info = rawPlaylist.info;
							expander.annotation = rawPlaylist.annotation;
							expander.image = rawPlaylist.image;
							refinedPlaylist = expander.expand(
									files, titles, 
									descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel during expansion discards refinedPlaylist even if expand returned one.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != refinedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the refined playlist, and currentPlaylist becomes the
					// refined one.
					AudioService.onPlaylistExpanded(refinedPlaylist);
					if (null != refinedPlaylist) {
						Intent localIntent;
						localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = refinedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, refinedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// The save runs after the expanded broadcast, so receivers get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
					if (saveWhenExpanded) 
					savePlaylist(refinedPlaylist, outputFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and ends in ERROR_SAVING when no playlist is
				// current or no filename was given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind the running intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome by local broadcast and recording progress as a PlaylistStatus in a private
 * SharedPreferences file. onHandleIntent dispatches on the intent action. A load reads a file or
 * URL through a PlaylistLoader and may reject it as stale, an expand builds a new playlist from
 * the current one plus string-array resources and can chain into a save, and a save writes the
 * current playlist to a filename. The static currentPlaylist is shared by all instances and is
 * replaced after a successful load or expand. Cancel intents are acted on in onStartCommand on the
 * main thread, which reaches running work through the volatile loader, expander and cancelled
 * fields.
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

/**
 * Helper service to load/save/expand playlist files in the background.
 */
public class Radio180597_PlaylistManager extends IntentService {

	// intent actions

	private static final String ACTION_LOAD =
		"com.VeldeRel.Radio180597.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.VeldeRel.Radio180597.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.VeldeRel.Radio180597.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.VeldeRel.Radio180597.PlaylistManager.action.CANCEL";

	// intent broadcast actions

	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.VeldeRel.Radio180597.PlaylistManager.broadcast.ERROR";

	// intent extra data
	// NOTE: extra data with names starting with PREFIX_ are in SharedPreferences

	private static final String EXTRA_FILENAME =
		"com.VeldeRel.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.VeldeRel.PlaylistManager.extra.STATUS";
	/**
	 * Used unprefixed as the key in the preferences file named after the service; setStatus writes
	 * it and getStatus reads it.
	 */
	static final String PREFIX_STATUS = "STATUS"; // SharedPreferences key
	
	// data

	private static Playlist currentPlaylist = null;
	/**
	 * Set by loadPlaylist and savePlaylist and marked CANCELLED from the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast send
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates and returns an intent to load the specified playlist filename or URL.
	 * 
	 * @param context
	 * @param filenameOrUrl
	 * 
	 * @return creates and returns an intent to load the specified playlist filename or URL
	 */
	static Intent createLoadIntent(
		final Context context,
		final String filenameOrUrl)
	{
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio180597_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
		// A max age of 0 lifts the age limit in loadPlaylist; without this extra, onHandleIntent
		// would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Loads a playlist for use with Radio180597.
	 * 
	 * @param filenameOrUrl
	 * @param maxAgeMillisecs maximum age in milliseconds of the saved playlist, or 0 for
	 * no limit
	 * 
	 * @return loaded playlist, or <code>null</code> if the playlist wasn't loaded for some
	 * reason
	 */
	private Playlist loadPlaylist(
		final String filenameOrUrl,
		final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Assigned to the field before loading starts, so a cancel arriving during load can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		PlaylistStatus loadStatus;

		try
		{
			// Age is measured from this moment back to the loader's timestamp: timestamp 1,000,
			// loadTime 91,000 and max 60,000 give age 90,000, which is STALE; a negative age is
			// STALE too when a limit is set.
			long loadTime = System.currentTimeMillis();
			loader.load(this, filenameOrUrl);
			// Returns null without setting a status, so the status left by the caller (LOADING)
			// stays in place.
			if (loader.isCancelled() || loader.hasFailed())
			{
				return playlist;
			}
			long age = loadTime - loader.timestamp;
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
			{
				loadStatus = PlaylistStatus.STALE;
				setStatus(loadStatus);
				return playlist;
			}
			// The playlist object is created only after the freshness check, and AudioService is
			// told about it before it is returned.
			playlist = loader.createPlaylist(this);
			loadStatus = PlaylistStatus.FRESH;
			setStatus(loadStatus);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is an IOException, so it must be caught first to report
			// NOT_FOUND rather than ERROR_LOADING.
			loadStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			loadStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(loadStatus);
		return playlist;
	}

	/**
	 * @param contextWrapper
	 * 
	 * @return playlist status
	 */
	static PlaylistStatus getStatus(
		final ContextWrapper contextWrapper)
	{
		// Defaults to UNKNOWN when nothing is stored; the stored string must be an enum constant
		// name, as setStatus writes, because valueOf throws on anything else.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file name as setStatus.
		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(
				"com.VeldeRel.Radio180597.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(PREFIX_STATUS))
		{
			status =
				PlaylistStatus.valueOf(
					sharedPrefs.getString(PREFIX_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return unique key prefix for reading/writing shared preferences
	 */
	public static String getPrefix()
	{
		return "com.VeldeRel.Radio180597.PlaylistManager.";
	}

	/**
	 * @param playlist
	 */
	static void setPlaylist(
		Playlist playlist)
	{
		// Replaces the shared playlist that the expand and save actions read.
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(
		final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Wraps the existing playlist for writing; onDestroy leaves this loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				// SAVED and its broadcast follow only if save returns without an IOException; the
				// return keeps them apart from the error path below.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(Radio180597_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(
					EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		// Reached for invalid input or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param playlistStatus
	 */
	private void setStatus(
		final PlaylistStatus playlistStatus)
	{
		// The field is updated first so a broadcast sent right after carries the new status.
		status = playlistStatus;
		SharedPreferences sharedPrefs =
			getSharedPreferences(
				"com.VeldeRel.Radio180597.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREFIX_STATUS, playlistStatus.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees this value.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(
		final String filename, final String playlistId)
	{
		// The filename and playlist id are added only when non-null; the status name always comes
		// from the status field.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return current playlist, or <code>null</code>
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param context
	 * 
	 * @return whether or not playlist is being expanded
	 */
	static boolean isExpanding(
		final ContextWrapper context)
	{
		// Reads the persisted status, so any component with a context can ask without reaching the
		// service instance.
		return
			getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * 
	 * @return whether or not playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(
		final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return
			(status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param contextWrapper
	 * 
	 * @return whether or not playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(
		final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return
			(status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio180597_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio180597_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked CANCELLED, but a save in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(
		final Intent workIntent)
	{
		String action = null;
		// Gets data from the incoming Intent
		if (workIntent != null)
		{
			action = workIntent.getAction();
		}
		// A null intent leaves action null, so no branch runs.
		if (ACTION_LOAD.equals(action))
		{
			// load playlist

			setStatus(PlaylistStatus.LOADING);
			final String filenameOrUrl = workIntent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the intent carries no age.
			final long maxAgeMillisecs =
				workIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filenameOrUrl == null) || "".equals(filenameOrUrl))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			Playlist playlist = loadPlaylist(filenameOrUrl, maxAgeMillisecs);
			// A cancel wins even when a playlist was loaded: the result is dropped and
			// CANCELLED_LOADING is broadcast.
			if (cancelled || ((loader != null) && loader.isCancelled())
				|| ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getPlaylist see the new one.
					currentPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			}
			else
			// playlist null
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING,
				// or LOADING when the loader was cancelled or failed.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
				broadcastManager.sendBroadcast(intent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// expand playlist

			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already held in currentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that cancel and error broadcasts name the source playlist.
			String sourceId = playlist.id;
			// expand resources into new playlist
			int filesArrayResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Each array resource id is 0 when its extra is missing.
			int titlesArrayResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId =
				workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId =
				workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Chaining a save requires both a non-empty filename and the boolean extra set to
			// true.
			boolean afterExpanding =
				(saveFilename != null) && !"".equals(saveFilename)
					&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				// expand
				Resources res = getResources();
				if (res == null)
				{
					// was null
				}
				else
				// res not null
				{
					// Stored in the field so onStartCommand can cancel it while expand runs; the
					// source metadata is copied onto it before expanding.
					if ((expander =
						new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null)
					{
						String[] files = res.getStringArray(filesArrayResId);
						String[] titles = res.getStringArray(titlesArrayResId);
						String[] descriptions =
							res.getStringArray(descriptionsArrayResId);
						String[] trackTypes = res.getStringArray(trackTypesArrayResId);
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expandedPlaylist =
							expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// expander not null, check cancelled
			if ((expander != null) && expander.isCancelled())
			{
				// A cancel during expansion is reported with the source playlist's id.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			if (expandedPlaylist != null)
			{
				// EXPANDED is set and AudioService notified before the broadcast, and the expanded
				// playlist then replaces currentPlaylist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent);
				}
				if (afterExpanding)
				{
					// savePlaylist moves the status on to SAVING and then to SAVED or
					// ERROR_SAVING, so EXPANDED does not remain the final status.
					savePlaylist(expandedPlaylist, saveFilename);
				}
			}
			else
			{
				// Reached when resources were unavailable or the expander produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// save playlist

			setStatus(PlaylistStatus.SAVING);
			// Saves the shared current playlist; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(
				Radio180597_PlaylistManager.currentPlaylist, workIntent
					.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId)
	{
		// cancel loading/expanding?
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// cancel loading
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// cancel expanding
			if (expander != null)
			{
				expander.cancel();
			}
			// Stops the service once cancel flags are set; onDestroy then cancels whatever is
			// still pending or running.
			stopSelf();
		}

		// Cancel intents are also passed on and queued, reaching onHandleIntent, where they do
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

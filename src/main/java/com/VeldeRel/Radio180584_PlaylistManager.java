/*
 * Runs playlist jobs on the IntentService worker thread: loading from a file, expanding the
 * current playlist from string array resources, and saving to a file. Each job records its
 * progress through setStatus, which updates the in-memory field and the shared preferences file,
 * so the static query methods can read it from any component. Results go out as local broadcasts,
 * and the static currentPlaylist is shared between jobs: loading and expanding replace it, and
 * expanding and saving read it. Cancel intents are caught in onStartCommand before they queue, and
 * they cancel whichever loader or expander is live.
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

/**
 * This class manages the lifetime of Playlist objects.  Playlist objects are
 * loaded from a file, expanded from string array resources, and saved to a file
 * by request intents sent to this service.
 */
public class Radio180584_PlaylistManager extends IntentService
{
	/**
	 * Action names, broadcast names and the shared preferences file name use this prefix, while
	 * extra keys use EXTRA_PREFIX, so receivers must read extras with the keys built from that
	 * one.
	 */
	private static final String PREFIX = "com.VeldeRel.Radio180584.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.VeldeRel.PlaylistManager";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String STATUS = "STATUS";
	private static final String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + ".broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	final static private long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	final static private String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	final static private String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	final static private String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	final static private String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	final static private String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	final static private String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	final static private String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_ = EXTRA_PREFIX + ".extra.STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/**
	 * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
	 * read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and checked by the load and expand handlers.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Loader and expander hold the most recent job so onStartCommand and onDestroy can cancel it
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; reads and writes go through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	// Constructor
	public Radio180584_PlaylistManager() {
		super(Radio180584_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Static helper function to create an intent for loading a Playlist.
	 * @param context	- application context.
	 * @param filename	- name of file to be loaded
	 * @return			- an Intent object describing the purpose with which the calling function wants PlaylistManager to start up.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Radio180584_PlaylistManager.class);
		playlistLoadIntent.putExtra(FILENAME, filename);
		// A max age of 0 skips the staleness test in loadPlaylist, which only applies when
		// maxAgeMillisecs > 0, so this intent accepts a file of any age.
		playlistLoadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return playlistLoadIntent;
	}
	
	// Instantiates and calls methods of the loader class to load a Playlist from persistent store.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Returns null when the file is stale, missing, unreadable, cancelled or failed; cancelled
		// or failed loads leave the status unchanged, so the caller still sees LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so that the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = now - loader.timestamp;
					// Example: with a max of 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the max, so the status is STALE and null is returned. A
					// negative age, from a timestamp in the future, is also stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Reads this manager's last saved status from persistent store.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN when nothing has been stored yet; valueOf throws if the stored text names no
		// constant.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// Same file and key that setStatus writes, so this works from any component without
		// binding to the service.
		SharedPreferences sp = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS))
		{
			st = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	// Get the prefix for this class.
	public static String getPrefix() {
		return PREFIX + ".";
	}

	// Set the playlist for this class to use.
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio180584_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	// Persist a playlist to non-volatile storage.
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (newPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader; onDestroy checks for SAVING so it does not cancel this
			// one.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
				// Returning here skips the error path below, which a caught IOException reaches.
				return;
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Save the new status.
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcastError reports it; commit writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	// Broadcast an error.
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent btIntent = new Intent();
		btIntent.setAction(ERROR);
		btIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status just before calling, so this carries the reason for the error.
		btIntent.putExtra(STATUS_, status.name());
		if (fileName != null)
			btIntent.putExtra(FILENAME, fileName);
		if (playlistId != null)
			btIntent.putExtra(PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(btIntent);
	}
	
	// Get the last set playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// See if we are in the process of expanding a playlist.
	static boolean isExpanding(ContextWrapper context)
	{
		// All three queries read the persisted status rather than the field, so they reflect the
		// last setStatus of any instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// See if we are in the process of loading or expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	// See if we are in the process of saving or expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING  || st == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this, and IntentService runs onCreate before it delivers
		// any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so a write in progress is not abandoned; a loading
		// loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	// This is called by the IntentService parent class as it slurps up intents from its queue.  It's where the work is done.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before validation so isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load sends
					// ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist == null)
					{
						// The status carried here tells receivers why: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						Intent btIntent = new Intent();
						btIntent.setAction(PLAYLIST_NOT_LOADED);
						btIntent.addCategory(Intent.CATEGORY_DEFAULT);
						btIntent.putExtra(STATUS_, status.name());
						btIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(btIntent);
					}
					else
					{
						if (newPlaylist != null)
						{
							Intent btIntent = new Intent();
							btIntent.setAction(PLAYLIST_LOADED);
							btIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(newPlaylist);
							btIntent.putExtra(FILENAME, filename);
							btIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(btIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist oldPlaylist = getCurrentPlaylist();
				// Expansion needs a current playlist; without one it ends in ERROR_EXPANDING with
				// no id.
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String extraFilename = intent.getStringExtra(FILENAME);
					// A save happens only when the flag is set and a non-empty filename is given.
					boolean saveAfterExpanding = extraFilename != null && !"".equals(extraFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancel that arrives first costs
					// no work.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Seeded with the old playlist's id and name; the creator, location,
							// info and image are copied below.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								String[] files = null, titles = null, descriptions = null, trackTypes = null;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// Reads the volatile field once for the calls that follow.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.creator = oldPlaylist.creator;
								currentExpander.location = oldPlaylist.location;
								currentExpander.info = oldPlaylist.info;
								currentExpander.image = oldPlaylist.image;
								newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives in onStartCommand during expand is detected here,
					// after the expand call returns.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist before the current playlist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent btIntent = new Intent();
							btIntent.setAction(PLAYLIST_EXPANDED);
							btIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set after AudioService gets the playlist and before the broadcast.
							setCurrentPlaylist(newPlaylist);
							btIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(btIntent);
						}
						// Now if user wants to save playlist...
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the status then moves to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, extraFilename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist newPlaylist = getCurrentPlaylist();
				String extraFilename = intent.getStringExtra(FILENAME);
				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(newPlaylist, extraFilename);
			}
			else if (ACTION_CANCEL.equals(action)) // Cancelling is handled in onStartCommand
			{
			}
		}
	}
	
	// Handles cancel requests as soon as they arrive, before they are queued
	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId)
	{
		if (startIntent != null)
		{
			final String action = startIntent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread at once, even while onHandleIntent is
				// busy, so these flags reach the running job.
				cancelRequested = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The parent queues every intent, including cancels, which then reach the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(startIntent, flags, startId);
	}
}

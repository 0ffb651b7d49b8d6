/*
 * A background service that loads, expands and saves one playlist, one queued intent at a time on
 * its worker thread. It reports each outcome as a local broadcast and writes every status change
 * to shared preferences. A successful load or expand puts the result in the static
 * currentPlaylist, and expand and save read it from there. So a load, or a call to
 * setCurrentPlaylist, has to come before either of them. A cancel request is caught in
 * onStartCommand on the main thread, where it sets volatile flags that the worker checks. The
 * static helpers read the saved status, so other components can ask about progress without a
 * running instance.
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

// This class currently assumes that there will never be more than one
// of these intent services that will be running at the same time. It's got
// static fields and it's got no synchronization so if that assumption is
// ever false then some changes will be needed in here...
public class Radio180602_PlaylistManager extends IntentService
{
	// A prefix to put on the actions, broadcasts and the preference file name
	// of this class.
	private static final String LOC_ACTION_PREFIX = "com.VeldeRel.Radio180602.PlaylistManager.";
	
	/**
	 * Extras use this shorter prefix rather than LOC_ACTION_PREFIX, so their keys read
	 * "com.VeldeRel.PlaylistManager.extra.*". Receivers must use these same constants.
	 */
	private static final String LARGE_INTENT_COMPONENT_PREFIX = "com.VeldeRel.";
	private static final String LARGE_INTENT_ACTION_PREFIX = LARGE_INTENT_COMPONENT_PREFIX;

	/**
	 * Actions come out as "com.VeldeRel.Radio180602.PlaylistManager.action.LOAD" and so on.
	 * onHandleIntent and onStartCommand match them with equals, so senders must use these exact
	 * strings.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = LOC_ACTION_PREFIX + "action.";
	private static final String ACTION_LOAD   = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE   = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
	
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = LARGE_INTENT_ACTION_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME                        = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID                    = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID                   = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID             = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID              = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only by the load path. A value of zero or less turns the age check off. If the extra is
	 * absent, DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS               = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING            = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                          = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID                     = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * setStatus writes and readStatus reads this same file and PREF_STATUS key, so the two must
	 * stay in step.
	 */
	private static final String PLAYLIST_MANAGER_PREF_PREFIX    = LOC_ACTION_PREFIX;
	private static final String PREF_STATUS = "STATUS";
	
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = LOC_ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED       = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED     = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED        = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                 = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy and
	 * onStartCommand read it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save. The main thread reads these three fields to cancel work
	 * in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance within the process. Load, expand and
	 * setCurrentPlaylist write it; expand, save and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 means any saved timestamp
	 * is accepted, even one that lies in the future.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio180602_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	public Radio180602_PlaylistManager()
	{
		super("Radio180602_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here, so it is ready before the first onHandleIntent and before any broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we're in the process of saving a playlist don't
		// let anything interrupt it.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isRunning() || playlistLoader.isPending())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Intents are handled one by one in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is saved first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if(fileName != null && ! "".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAge);
					// Checked after loadPlaylist returns. A cancel from onStartCommand, or a
					// cancelled loader or expander, wins over any playlist that was produced.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent loadComplete = new Intent();
							loadComplete.setAction(BROADCAST_PLAYLIST_LOADED);
							loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new list.
							currentPlaylist = playlist;
							loadComplete.putExtra(EXTRA_FILENAME, fileName);
							loadComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadComplete);
						}
					}
					else
					{
						// Reached when the load was not cancelled but gave no playlist.
						// EXTRA_STATUS then carries STALE, NOT_FOUND or ERROR_LOADING. It carries
						// LOADING if the loader reported hasFailed without throwing.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
				else
				{
					// The filename was missing.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// fileName is null or empty here. broadcastError leaves out a null name.
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field into a local, so a later reassignment can't change the
				// list halfway through expanding.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// All four ids must be sent. Each goes straight to getStringArray, which
					// throws Resources.NotFoundException for an id that does not exist, such as
					// the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both a non-empty file name and the flag set to
					// true.
					final boolean saveAfterExpanding =
							fileName != null && !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel that has already arrived stops the work before any resources are
					// read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null)
							{
								final String[] filesArr = resources.getStringArray(filesResId);
								final String[] titlesArr = resources.getStringArray(titlesResId);
								final String[] descrsArr = resources.getStringArray(descrsResId);
								final String[] trackTypesArr = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expander starts from the current playlist's own lists.
								// expand then takes the four resource arrays, and build returns
								// the new playlist.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								newPlaylist = expander.expand(filesArr, titlesArr, descrsArr, trackTypesArr).build();
							}
						}
					}
					
					// A cancel during expansion wins over any result, in the same way as for load.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// EXPANDED is saved before AudioService is told. If saving follows, the
						// status then moves on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							final Intent expandComplete = new Intent();
							expandComplete.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandComplete.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandComplete.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandComplete);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName);
						}
					}
					else
					{
						// Reached when getResources returned null or the expander built no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so the broadcast has neither a file name nor a
					// playlist id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist, or a missing file name, ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* nothing to do here.... */
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, ahead of the queue. This lets a CANCEL
	 * reach a load or expand already running on the worker. The CANCEL is then still queued
	 * through super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			/* set the PlaylistLoader's cancelled state so that it can
			 * stop what it's doing
			 */
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Asks the system to stop the service, which leads to onDestroy.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * age check passed. In every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// now is taken before loading, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with a max age of 86400000, a timestamp 90000000 ms before now
					// gives age 90000000, which is STALE. A timestamp after now gives a negative
					// age, which is also STALE.
					final long age = now - playlistLoader.timestamp;
					if(maxAgeInMilliseconds > 0 &&
						(age < 0 || age > maxAgeInMilliseconds))
					{
						// This playlist is either too old to be
						// usable or its date lies in the future.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been saved. The stored text comes from name() in
	 * setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final String prefFileName = PLAYLIST_MANAGER_PREF_PREFIX;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS))
		{
			ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	public static String getActionPrefix()
	{
		return LOC_ACTION_PREFIX;
	}
	
	/**
	 * Lets other code provide the playlist that later EXPAND and SAVE intents act on, without a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio180602_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. The loader made here replaces playlistLoader, which
	 * onDestroy leaves alone during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
				try
				{
					// Save the playlist
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist is saved.
					final Intent saveComplete = new Intent();
					saveComplete.setAction(BROADCAST_PLAYLIST_SAVED);
					saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
					saveComplete.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saveComplete);
					// Returns early so success skips the error reporting at the end.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field and the preference together. commit writes synchronously, so a readStatus
	 * that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus newValue)
	{
		status = newValue;
		final String prefFileName = PLAYLIST_MANAGER_PREF_PREFIX;
		final SharedPreferences preferences = getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, newValue.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS takes whatever status was last set, so callers set the failure status before
	 * calling this. Null arguments are left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent saveError = new Intent();
		saveError.setAction(BROADCAST_ERROR);
		saveError.addCategory(Intent.CATEGORY_DEFAULT);
		saveError.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
		{
			saveError.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null)
		{
			saveError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(saveError);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * This and the two helpers below read the saved status rather than the field, so any component
	 * with a ContextWrapper can call them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}
}

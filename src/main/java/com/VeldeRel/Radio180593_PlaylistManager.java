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
 * Runs each intent one at a time on the IntentService worker thread. The status is mirrored into
 * shared preferences so that readStatus can report it from other components, and results go out as
 * local broadcasts.
 */
public class Radio180593_PlaylistManager
	extends IntentService
{

	/**
	 * Also used as the shared preferences file name for the stored status.
	 */
	private static final String PREFIX = "com.VeldeRel.Radio180593.PlaylistManager";

	private static final String PREFIX_ACTION = PREFIX + '.';
	private static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";

	private static final String BROADCAST_ERROR = PREFIX_ACTION + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX_ACTION + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so receivers must
	 * read them with these exact strings.
	 */
	private static final String EXTRA_PREFIX = "com.VeldeRel.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static Playlist currentPlaylist;


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Once set, cancelled is never reset for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;


	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	private LocalBroadcastManager broadcastManager;


	public Radio180593_PlaylistManager() {
		super("Radio180593_PlaylistManager");
	}


	/**
	 * Create an Intent for the ACTION_LOAD action, that gives the filename of the playlist file for this service to
	 * load. The Intent must still be dispatched with startService() for the service to handle the request.
	 * 
	 * @param context
	 * @param filename
	 *        the filename of the playlist file to load
	 * 
	 * @return An Intent that will load the specified playlist file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio180593_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 86400000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/** Load a playlist from the given file, unless it is older than maxAgeMillis (when that is positive). */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			PlaylistStatus failureStatus = null;

			try {
				// Taken before loading, so the time spent loading does not count towards the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A loader that ends up cancelled or finished gives no playlist and leaves the
				// status as it was.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) { return null; }

				final long age = now - playlistFile.timestamp;
				// A negative age, meaning loadedAt is later than now, also counts as stale. For
				// example, with a max age of 86400000 and a file loaded 25 hours ago, the age is
				// 90000000, so the playlist is STALE.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the new playlist before the LOADED broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Set only on failure; on success the status is already FRESH.
			if (failureStatus != null) {
				setStatus(failureStatus);
			}
		}

		return playlist;
	}


	/**
	 * Read the stored status of the playlist, regardless of the actual playlist state.
	 * 
	 * @param contextWrapper
	 *        the context-wrapper context to read the service's stored status from its preferences
	 * 
	 * @return the status of the playlist as read from the service's preferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// A missing key gives UNKNOWN. A stored string that is not an enum name makes
				// valueOf throw IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}


	/**
	 * @return the prefix of this service's action and broadcast names
	 */
	public static String getPrefix() {
		return PREFIX_ACTION;
	}


	/**
	 * @param newCurrentPlaylist
	 *        the new playlist (may be null)
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}


	/**
	 * Save the playlist to file.
	 * 
	 * @param currentPlaylist
	 *        the playlist to save
	 * @param filename
	 *        the filename where the playlist will be written to
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING. A null filename
		// is left out of the broadcast.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before writing so that onDestroy leaves the loader running until the save
		// ends.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
		if (playlistFile == null) { return; }

		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);
		}
		catch (final IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * @param status
	 *        the new status of the playlist
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus sees the new value straight away.
		this.status = status;

		final SharedPreferences sharedPrefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}


	/**
	 * Trigger an error broadcast along with the eventually supplied playlist file name and playlist unique ID.
	 * 
	 * @param filename
	 *        (optional) - the name of the playlist's corresponding file; <code>null</code> omits this extra from the
	 *        intent
	 * @param plsId
	 *        (optional) - the unique ID of the playlist; <code>null</code> omits this extra from the intent
	 */
	private void broadcastError(final String filename, final String plsId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plsId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plsId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * @return true if the stored status says the playlist is expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	/**
	 * @return true if is loading or expanding
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}


	/**
	 * @return true if playlist is saving or expanding (as saving may proceed post-expansion)
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving because a save may follow expansion.
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Saving operations are left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so readers see it even when loading
				// fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, meaning
				// no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If the process was aborted at any point after the pre-loading, do not return a playlist, even if one
				// was being built.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}

				// Playlist failed to load: broadcast what went wrong.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
				// if the loader stopped without building.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that error broadcasts sent after expansion can still carry the playlist
				// ID.
				final String playlistId = currentPlaylist.id;

				// All four array resource IDs must be supplied, because a missing extra reads as
				// 0, which is never a valid resource ID.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty filename turns off saving.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (this.playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copy the current playlist's fields to the expander.
							this.playlistExpander.title = currentPlaylist.title;
							this.playlistExpander.description = currentPlaylist.description;
							this.playlistExpander.author = currentPlaylist.author;
							// The tracks are assigned, not copied, so the expander works on the
							// same tracks object as the current playlist.
							this.playlistExpander.tracks = currentPlaylist.tracks;

							playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If the process was aborted at any point after the pre-expanding, do not return a playlist, even if
				// one was being built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, and the static field is
					// replaced only afterwards.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Qualified because the local currentPlaylist hides the static field.
						Radio180593_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; savePlaylist may replace SAVING with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}

		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// If the CANCEL action was passed as an intent to startService(), cancel any currently ongoing
		// operation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread, so it can flag cancellation while onHandleIntent is busy.
			// The CANCEL intent is still queued by super and then ignored.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

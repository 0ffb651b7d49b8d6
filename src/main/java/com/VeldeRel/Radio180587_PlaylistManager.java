/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers such as isLoading can check progress from other components through readStatus.
 * The static _playlist is the shared current playlist: a successful load or expand replaces it,
 * and expand and save read it, so those two need a prior load or a setCurrentPlaylist call. A
 * cancel request is handled in onStartCommand on the main thread, which sets a flag and marks any
 * running loader or expander cancelled before the worker checks them.
 */
package com.VeldeRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.VeldeRel.Playlist.PlaylistExpander;
import com.VeldeRel.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio180587_PlaylistManager extends IntentService {

	// action/intent
	private static final String LOAD_ACTION = "com.VeldeRel.Radio180587.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION = "com.VeldeRel.Radio180587.PlaylistManager.action.SAVE";
	static final String EXPAND_ACTION = "com.VeldeRel.Radio180587.PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION = "com.VeldeRel.Radio180587.PlaylistManager.action.CANCEL";

	// extra
	private static final String FILENAME_EXTRA = "com.VeldeRel.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or a negative value turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day instead.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.VeldeRel.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four ids name string-array resources read in the expand branch; an absent extra reads
	 * as 0.
	 */
	static final String FILES_RES_ID_EXTRA = "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when a non-empty filename extra comes with it.
	 */
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast
	private static final String PLAYLIST_LOADED_BCST = "com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BCST = "com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BCST = "com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BCST = "com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BCST = "com.VeldeRel.Radio180587.PlaylistManager.broadcast.ERROR";

	// pref key
	static final String POPREFS_STATUS_NAME = "com.VeldeRel.Radio180587.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist returns.
	 */
	private static Playlist _playlist;

	public static String getPrefix() {
		return "com.VeldeRel.Radio180587.PlaylistManager.";
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader _loader;
	private volatile PlaylistExpander _expander;
	private volatile boolean _cancel;

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast below can rely
	 * on it.
	 */
	private LocalBroadcastManager _broadcaster;

	public Radio180587_PlaylistManager() {
		super("Radio180587_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, so a load started this way accepts the saved playlist however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Radio180587_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed; in the last two cases the status stays at the caller's LOADING and onHandleIntent
	 * tells them apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		_loader = new PlaylistLoader();
		if (_loader != null) {

			try {
				// Taken before loading so age counts from the request; with the one-day default
				// 86400000 and a timestamp 2 days old, age is 172800000, above the limit, so the
				// status becomes STALE. A negative age, from a timestamp later than now, is
				// treated as stale as well.
				long now = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					long age = now - _loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = _loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				POPREFS_STATUS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Lets other code set the playlist that the expand and save actions then work on.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		Radio180587_PlaylistManager._playlist = playlist;
	}

	/**
	 * A null playlist or empty filename skips saving and goes straight to ERROR_SAVING plus an
	 * error broadcast; an IOException during the save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);

			_loader = new PlaylistLoader(playlist);
			if (_loader == null) {
				return;
			}
			try {
				_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BCST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME_EXTRA, filename);
				_broadcaster.sendBroadcast(broadcast);

				// Returning here keeps a successful save from reaching the error path below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is in SharedPreferences before the next step
	 * runs and readStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences settings = getSharedPreferences(POPREFS_STATUS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current _status, so callers set the specific failure status before
	 * calling this; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR_BCST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, _status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		_broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return _playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, so this is true while either a load or an expansion is
	 * under way.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader busy with a save is left as it is; only a pending or running load and any
		// expansion are cancelled.
		if (_status != PlaylistStatus.SAVING && _loader != null
				&& (_loader.isPending() || _loader.isRunning()))
			_loader.state = PlaylistLoader.LoaderState.CANCELLED;

		if (_expander != null && (_expander.isPending() || _expander.isRunning()))
			_expander.cancel();

		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time on the worker thread, so actions never overlap, though
	 * onStartCommand can still change the cancel state mid-run.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation through the flag, the loader or the expander takes priority
					// over any result and gives CANCELLED_LOADING with an error broadcast.
					if (!_cancel
							&& (_loader == null || !_loader.isCancelled())
							&& (_expander == null || !_expander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BCST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								_playlist = playlist;
								broadcast.putExtra(FILENAME_EXTRA, filename);
								broadcast.putExtra(PLAYLIST_ID_EXTRA,
										playlist.id);
								_broadcaster.sendBroadcast(broadcast);
							}

						} else {

							Intent broadcast = new Intent();
							broadcast
									.setAction(PLAYLIST_NOT_LOADED_BCST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							broadcast.putExtra(STATUS_EXTRA, _status.name());
							broadcast.putExtra(FILENAME_EXTRA, filename);
							_broadcaster.sendBroadcast(broadcast);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so the whole expansion works on the same playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist playlist = _playlist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA,
							0);
					int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) ? true
							: false;

					// Checked before any resources are read, so a cancel that already arrived
					// avoids the expansion entirely.
					if (_cancel) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							_expander = new PlaylistExpander(playlist.id,
									playlist.name);
							if (_expander != null) {

								// Each id must name an existing string array;
								// Resources.getStringArray throws NotFoundException for an unknown
								// id such as the default 0.
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Metadata is copied onto the expander so the built playlist keeps
								// it.
								_expander.description = playlist.description;
								_expander.source = playlist.source;
								_expander.category = playlist.category;
								_expander.version = playlist.version;
								expandedPlaylist = _expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled during expand takes priority over whatever it
					// returned.
					if (_expander != null && _expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the expanded playlist before _playlist is replaced
						// and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BCST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							_playlist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA,
									expandedPlaylist.id);
							_broadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Saving runs inside this same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// Without a current playlist the error broadcast carries neither an id nor a
					// filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports an error if none has
				// been loaded or set.
				final Playlist playlist = _playlist;
				final String filename = intent
						.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);

			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				_cancel = true;
				if (_loader != null)
					_loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (_expander != null)
					_expander.cancel();
				stopSelf();
			}
		}
		// The intent is still queued for the worker, where the cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

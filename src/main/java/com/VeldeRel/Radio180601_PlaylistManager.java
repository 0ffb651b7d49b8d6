/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through
 * readStatus and the is...() helpers, while outcomes go out as local broadcasts. The playlist
 * produced is kept in a static field that expand and save both read, so a playlist must be loaded
 * or set before either can succeed. Cancellation arrives through onStartCommand on the main
 * thread, which sets the volatile fields the worker checks after each long step.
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
import com.VeldeRel.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to process playlist loading and processing in the background.
 */
public class Radio180601_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread assigns them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it, so later LOAD or EXPAND
	 * intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Default constructor.
	 */
	public Radio180601_PlaylistManager() {
		super("Radio180601_PlaylistManager");
	}

	/**
	 * Intents built here skip the age check, whereas a LOAD intent without this extra gets a
	 * one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i =
			new Intent("com.VeldeRel.Radio180601.PlaylistManager.action.LOAD", null,
					context, Radio180601_PlaylistManager.class);
		i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check.
		i.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled or failed, stale, missing or unreadable, and sets
	 * the matching status in each case except cancelled or failed, which leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;

			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// For example, with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms
				// before now, the age exceeds the maximum and the playlist is STALE. A negative
				// age, meaning a timestamp in the future, is treated as stale too.
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis > 0) {
					// Check if playlist is too old.
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						// Too old. Set to STALE status.
						status = PlaylistStatus.STALE;
						setStatus(status);
						return null;
					}
				}

				playlist = loader.createPlaylist(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);

				// AudioService is notified here, before onHandleIntent stores the playlist and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	/**
	 * The status may have been written by another component's service, so it is read from
	 * preferences rather than the field. valueOf throws IllegalArgumentException if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences("com.VeldeRel.Radio180601.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return "com.VeldeRel.Radio180601.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename goes straight to ERROR_SAVING and an error broadcast.
	 * On success the method returns early, so the error path runs only on bad input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The SAVING status set just before this keeps onDestroy from cancelling the save.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus on any thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
			getSharedPreferences("com.VeldeRel.Radio180601.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs after stopSelf from CANCEL or once the queue has drained.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		// Only used during expanding.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * handle all intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.VeldeRel.Radio180601.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// This is checked after loading because a CANCEL may arrive while the load
					// runs. A cancelled expander left over from an earlier EXPAND also counts.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// Cancelled/exit requested. Abandon the playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Could not load the playlist.
						Intent i = new Intent();
						i.setAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
						// LOADING when the loader was cancelled or failed without an exception.
						i.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.VeldeRel.Radio180601.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist == null) {
					// Unable to expand, should not be called at this point
					// without a playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = oldPlaylist.id;
					// Callers must pass all four string-array resource ids, because an absent
					// extra yields 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
					// The save-after-expanding flag is honoured only when a non-empty filename is
					// also given.
					boolean saveAfterExpanding =
						(filename != null && !"".equals(filename) ? intent.getBooleanExtra(
								"com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false) : false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (oldPlaylist == null) {
						// Unable to expand, should not be called at this point
						// without a playlist to expand.
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] baseFiles = resources.getStringArray(filesResId);
								String[] baseTitles = resources.getStringArray(titlesResId);
								String[] baseDescriptions = resources.getStringArray(descriptionsResId);
								String[] baseTrackTypes = resources.getStringArray(trackTypesResId);
								
								// The prefixes are copied from the old playlist, so the expanded
								// one keeps them.
								expander.filesPrefix = oldPlaylist.filesPrefix;
								expander.descriptionsPrefix = oldPlaylist.descriptionsPrefix;
								expander.titlesPrefix = oldPlaylist.titlesPrefix;
								expander.typesPrefix = oldPlaylist.typesPrefix;
								playlist = 
									expander.expand(
											baseFiles,
											baseTitles,
											baseDescriptions,
											baseTrackTypes)
									.build();

							}
						}
					}

					// This is checked after expand returns, since a CANCEL can arrive during
					// expansion.
					if (expander != null && expander.isCancelled()) {
						// Cancelled/exit requested. Abandon the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// currentPlaylist and before the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving overwrites the EXPANDED status with SAVING, then with SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.VeldeRel.Radio180601.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Radio180601_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.VeldeRel.Radio180601.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * This runs on the main thread for each start request, before super queues the intent. That
	 * lets CANCEL interrupt the running work instead of waiting behind it. The CANCEL intent is
	 * still queued, and onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.VeldeRel.Radio180601.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}

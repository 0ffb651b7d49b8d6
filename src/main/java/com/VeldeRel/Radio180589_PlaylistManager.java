/*
 * Runs playlist loading, expanding and saving as queued background requests, chosen by the intent
 * action and handled one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can report progress from any context without a reference to
 * the service. Results go out as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so a successful load must come before an
 * expand or save. Cancel requests arrive through onStartCommand on the main thread and mark the
 * running loader or expander through volatile fields.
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

public class Radio180589_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.VeldeRel.Radio180589.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.VeldeRel.Radio180589.PlaylistManager.action.";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24*60*60*1000;	// 1 Day

	public static final String PREFERENCES = "com.VeldeRel.Radio180589.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = "com.VeldeRel.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.VeldeRel.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty; load and expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these tasks
	 * while onHandleIntent runs them on the worker thread.
	 */
	private volatile PlaylistLoader playlistFileTask;
	private volatile PlaylistExpander expandTask;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//=======================================

	@SuppressWarnings("unused")
	public Radio180589_PlaylistManager() {
		super("Radio180589_PlaylistManager");
	}

	/**
	 * Commits synchronously so a readStatus call from another component sees the new value at
	 * once; the field copy supplies the status extra of broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				String str = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

				// Stored values come from PlaylistStatus.name(), so valueOf maps them back; with
				// no key stored the result stays UNKNOWN.
				result = PlaylistStatus.valueOf(str);
			}
		}

		return result;
	}

	//=======================================

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//=======================================

	public static String getActionPrefix() {
		return PREFERENCES + ".";
	}

	static Intent buildLoadIntent(Context context, String filename) {

		Intent result = new Intent(ACTION_LOAD, null, context, Radio180589_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness test in loadPlaylist, so the file is used
		// however old its timestamp is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Always perform the load.

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//=======================================

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by writing its state directly, and only while the status is not
	 * SAVING, so a save started by savePlaylist is left to run.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the task if it is saving the playlist...
		if (    status != PlaylistStatus.SAVING
			 && playlistFileTask != null
			 && (playlistFileTask.isRunning() || playlistFileTask.isPending())) {

			playlistFileTask.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// Handled here on the main thread, not in onHandleIntent, because the worker thread
			// may be blocked inside the load or expand being cancelled; the intent still reaches
			// the queue through super, where onHandleIntent matches no action and does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (playlistFileTask != null) {
					playlistFileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFileTask = new PlaylistLoader();

		if (playlistFileTask != null) {
			try {
				// Age is measured from this moment, taken before the possibly slow load.
				long nowMillis = System.currentTimeMillis();

				playlistFileTask.load(this, filename);

				// A cancelled or failed load returns null without changing the status;
				// onHandleIntent then reports it either as cancelled or as not loaded.
				if (!playlistFileTask.isCancelled() && !playlistFileTask.hasFailed()) {
					long ageMillis = nowMillis - playlistFileTask.timestamp;

					// Example with the default 86,400,000 ms: a file 25 hours old gives an age of
					// 90,000,000 ms, which is over the limit, so the status becomes STALE and null
					// is returned. A timestamp later than now gives a negative age and is also
					// treated as stale. A max age of 0 or less skips this test.
					if (maxAgeMillis > 0L
						&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors, and
				// reaches receivers as the status extra of the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		// A null playlist or a null or empty filename skips the save and is reported as
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFileTask = new PlaylistLoader(playlist);

			if (playlistFileTask == null) {
				ok = true;
			} else {
				try {
					// SAVED and its broadcast follow only if save returns without an IOException;
					// an exception leaves ok false and goes to the error path below.
					playlistFileTask.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();

					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every failure shares this one action, so receivers learn which step failed from the
		// status name, e.g. ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMillis;
				boolean ok = false;

				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				// NOTE: The following method may block for a long time but it can be cancelled from the host App.

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// All three signals are checked because a cancel can arrive at any point:
					// before the load began (only the flag is set), during it (the loader's
					// state), or on an expander kept from an earlier request.
					ok = !cancelRequested
					  && (playlistFileTask == null || !playlistFileTask.isCancelled())
					  && (expandTask == null || !expandTask.isCancelled());

					if (!ok) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent newIntent = new Intent();

						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						if (playlist != null) {
							Intent newIntent = new Intent();

							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored only on success, so a failed or stale load keeps the previous
							// playlist for later expand and save requests.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResID,
					titlesResID,
					descResID,
					trackTypesResID;
				String playlistID = null;
				String newFilename = null;
				boolean ok = false;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				Resources resources;
				// Read once into a local so the whole request works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist currentPlaylist = Radio180589_PlaylistManager.currentPlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				// NOTE: The following method may block for a long time but it can be cancelled from the host App.

				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					// Each of the four resource IDs must name a string-array resource; each
					// defaults to 0 when the extra is absent.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when a non-empty filename is given and the save flag is
					// true; otherwise the filename is ignored.
					saveAfterExpanding = newFilename != null && !"".equals(newFilename)
									  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					ok = !cancelRequested;

					if (!ok) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						resources = getResources();

						if (resources != null) {
							// Identity and metadata are copied from the current playlist, so the
							// expanded playlist keeps its id, name, description, homepage, author
							// and version.
							expandTask = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (expandTask != null) {
								String[] files,
										 titles,
										 descriptions,
										 trackTypes;

								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descResID);
								trackTypes = resources.getStringArray(trackTypesResID);
								expandTask.description = currentPlaylist.description;
								expandTask.homepage = currentPlaylist.homepage;
								expandTask.author = currentPlaylist.author;
								expandTask.version = currentPlaylist.version;
								playlist = expandTask.expand(files, titles, descriptions, trackTypes)
													 .build();
							}
						}
					}

					// Cancellation is checked before a null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent newIntent = new Intent();

							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the save
							// below, which writes this new playlist under the new filename.
							Radio180589_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
						}
					}
				} else {
					// Expanding needs a playlist already held in the static field, normally from
					// an earlier load.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;
				final Playlist currentPlaylist = Radio180589_PlaylistManager.currentPlaylist;

				// SAVING is set here and again in savePlaylist; onDestroy reads it so that it does
				// not cancel the running save.
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// NOTE: The following method may block for a long time but it can NOT be cancelled.
				savePlaylist(currentPlaylist,
							 filename);
			}
		}
	}
}

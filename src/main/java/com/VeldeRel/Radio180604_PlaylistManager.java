/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread and reports each
 * outcome in two ways: as a PlaylistStatus name saved in private shared preferences, and as a
 * local broadcast. LOAD reads a file through Playlist.PlaylistLoader and checks its age; on
 * success it stores the result in the static loadedPlaylist and tells AudioService. EXPAND builds
 * a new playlist from loadedPlaylist and four string-array resources, replaces loadedPlaylist and
 * may save it. SAVE writes loadedPlaylist to a file. CANCEL is handled in onStartCommand on the
 * main thread, which marks the loader or expander held in the volatile fields.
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

public class Radio180604_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus. Error and not-loaded broadcasts send its name, and onDestroy
	 * reads it on the main thread while the worker writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Loader of the current LOAD or SAVE. It is kept in a field so onStartCommand and onDestroy
	 * can mark it CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander of the latest EXPAND. LOAD also checks it, so once CANCEL has reached it, later
	 * loads in the same service instance end as CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared in this class, so once it is set, every later LOAD or EXPAND
	 * in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances. LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio180604_PlaylistManager() {
		super("Radio180604_PlaylistManager");
	}
	
	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist. An intent
	 * without that extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.VeldeRel.Radio180604.PlaylistManager.action.LOAD",
				null, context, Radio180604_PlaylistManager.class);
		loadIntent.putExtra(
				"com.VeldeRel.PlaylistManager.extra.FILENAME",
				filename);
		loadIntent.putExtra(
				"com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist or null. Not-found, I/O errors and staleness each set their own status.
	 * A loader that reports cancelled or failed returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Stored before loading so that a CANCEL can reach this loader while load runs.
		playlistFile = new Playlist.PlaylistLoader(); 
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(
						this,
						filename);
				if (playlistFile.isCancelled()
						|| playlistFile.hasFailed()) {
					return null;
				}
				// Example: timestamp 1000 and now 5000 give an age of 4000, which is stale for a
				// maximum of 3000. A negative age, from a timestamp later than now, is stale too.
				long playlistAge = now - playlistFile.timestamp;
				if (maxAgeMilliseconds > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent stores it and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the status that setStatus persisted, from the same preferences file: the action prefix
	 * without its trailing dot. Returns UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				getActionPrefix()
						.substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", retVal.name()));
		} 
		return retVal;
	}

	public static String getActionPrefix() {
		return "com.VeldeRel.Radio180604.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSaved = new Intent();
				playlistSaved
						.setAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved
						.putExtra(
								"com.VeldeRel.PlaylistManager.extra.FILENAME",
								fileName);
				broadcastManager.sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				getActionPrefix()
						.substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			error.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			error.putExtra(
					"com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so callers need no service instance. The result reflects the
	 * last status written, even by a service that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled. The Service lifecycle ensures this by calling onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, which
		// leaves a save under way alone. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.VeldeRel.Radio180604.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is absent.
				long maxAgeMilliseconds = intent
						.getLongExtra(
								"com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading. The service flag, the loader, or an
					// expander left from an earlier EXPAND each lead to CANCELLED_LOADING, even if
					// a playlist came back.
					if (!this.cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded
										.setAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoaded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getLoadedPlaylist
								// get this playlist.
								loadedPlaylist = playlist;
								playlistLoaded
										.putExtra(
												"com.VeldeRel.PlaylistManager.extra.FILENAME",
												filename);
								playlistLoaded
										.putExtra(
												"com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager.sendBroadcast(playlistLoaded);
							}
							return;
						} else {
							// A null result here means stale, not found, an I/O error, or a failed
							// loader whose status is still LOADING. The STATUS extra carries
							// whichever of these is current.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded
									.setAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded
									.putExtra(
											"com.VeldeRel.PlaylistManager.extra.STATUS",
											status.name());
							playlistNotLoaded
									.putExtra(
											"com.VeldeRel.PlaylistManager.extra.FILENAME",
											filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.VeldeRel.Radio180604.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the expansion and its error broadcasts use the same source even if
				// the static field is replaced meanwhile.
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist != null) {
					String originalPlaylistId = sourcePlaylist.id;
					int filesResourceId = intent
							.getIntExtra(
									"com.VeldeRel.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResourceId = intent
							.getIntExtra(
									"com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResourceId = intent
							.getIntExtra(
									"com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResourceId = intent
							.getIntExtra(
									"com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
					// An empty or missing filename turns saving off.
					boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent
							.getBooleanExtra(
									"com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					// A CANCEL that arrived earlier stops the job before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Held in the field so CANCEL can reach it during expand. The source's
							// description, category, creator and image are copied over unchanged.
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.creator = sourcePlaylist.creator;
								expander.imageUri = sourcePlaylist.imageUri;
								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes priority over any result it built, so a cancelled
					// expansion never replaces loadedPlaylist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						// After EXPANDED, loadedPlaylist is replaced and PLAYLIST_EXPANDED carries
						// the new id. An optional save then moves the status on to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded
									.setAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlistExpanded
									.putExtra(
											"com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when expand returned null or Resources was unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.VeldeRel.Radio180604.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, then sets SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME"));
			} else if ("com.VeldeRel.Radio180604.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.VeldeRel.Radio180604.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

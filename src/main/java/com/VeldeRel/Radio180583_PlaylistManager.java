/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so the static status
 * checks can read progress from any Context without a service instance. A successful load or
 * expand stores its result in the static lastPlaylist. A later expand reads that playlist and a
 * save writes it out, so both need a prior load or setCurrentPlaylist. Cancel requests skip the
 * queue: onStartCommand flags the running loader or expander directly.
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

public class Radio180583_PlaylistManager extends IntentService {
     public static String getPackagePrefix() { return "com.VeldeRel.Radio180583.PlaylistManager."; }

    // Broadcast messages
    public static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failed or cancelled operation; its EXTRA_STATUS extra holds the status name
     * that tells these cases apart.
     */
    public static final String ACTION_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // Intent actions
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    /**
     * Acted on in onStartCommand rather than in the worker queue.
     */
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    // Extra parameters (these keys use the shorter "com.VeldeRel.PlaylistManager." prefix)
    public static final String EXTRA_FILENAME = "com.VeldeRel.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource ids for ACTION_EXPAND; each reads as 0 when the extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.VeldeRel.PlaylistManager.extra.STATUS";

    /**
     * The prefix without its trailing dot, i.e. "com.VeldeRel.Radio180583.PlaylistManager".
     */
    private static final String PREFS_NAME = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);
    /**
     * Key under which setStatus stores the status name and loadStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current loader and expander, replaced for each operation and kept so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so once cancelled it also ends any later load or expand
     * that this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static so the latest playlist outlives the service instance; load, expand, save and the
     * get/set accessors all share it.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;

    public Radio180583_PlaylistManager() {
        super("Radio180583_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service; the explicit 0 overrides the one-day
     * default that onHandleIntent would otherwise apply.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio180583_PlaylistManager.class);
        loadIntent.putExtra(Radio180583_PlaylistManager.EXTRA_FILENAME, fileName);

        // Do not impose a maximum age on playlist files
        loadIntent.putExtra(Radio180583_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader finished without cancellation or failure and the
     * file is young enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. A
     * cancelled or silently failed load returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Time is taken before loading so the load's own duration doesn't count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long fileAge = currentTime - fileHandler.timestamp;
                    // A non-positive limit disables the check; otherwise the age must lie in
                    // 0..limit. With limit 86400000 and a timestamp two hours old, the age is
                    // 7200000 and is accepted; a timestamp in the future gives a negative age and
                    // STALE.
                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service receives the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
     * null or empty name, or an IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean fileSaved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The writing loader is stored in fileHandler so onStartCommand and onDestroy can
            // reach it.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, fileName);
                fileSaved = true;
                setStatus(PlaylistStatus.SAVED);

                // Notify listeners that the playlist has finished saving
                Intent msg = new Intent();
                msg.setAction(ACTION_PLAYLIST_SAVED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * loadStatus called right afterwards already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers set the failure status first; the file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent msg;
        msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            msg.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Setting this gives a later expand or save a playlist to work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here, so this check overlaps the two below.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, which uses the broadcaster for
        // every result.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request, before the intent joins the worker queue, so
     * a cancel takes effect while another request is still running. The superclass still queues
     * the cancel intent afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel a load, save or expand operation
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time, dispatching on the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load the specified playlist file and broadcast the result to any current listeners
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day (86400000 ms) count as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked first, so it wins even when a playlist was returned.
                    if (cancelled ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Notify listeners that the result is not available
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader stopped without an exception.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(msg);
                    } else {
                        // Notify listeners that the result is available
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept as the shared latest playlist for later expand and save
                            // requests.
                            lastPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, fileName);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the latest loaded playlist with four parallel string arrays from
                // resources; with no playlist loaded it fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = lastPlaylist;
                String playlistId = null;
                Playlist resultPlaylist = null;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = currentPlaylist.id;
                // A missing id becomes 0, which is never a valid resource id, so getStringArray
                // would throw Resources.NotFoundException; callers send all four ids.
                int filesResId = intent.getIntExtra(Radio180583_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Radio180583_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Radio180583_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Radio180583_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs both the flag and a non-empty file name; without either,
                // the expanded playlist is only kept in memory.
                boolean saveAfterExpanding = ((fileName != null) && (!"".equals(fileName)) &&
                        intent.getBooleanExtra(Radio180583_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {

                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] f = res.getStringArray(filesResId);
                            String[] t = res.getStringArray(titlesResId);
                            String[] d = res.getStringArray(descriptionsResId);
                            String[] tt = res.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.copyright = currentPlaylist.copyright;
                            playlistExpander.website = currentPlaylist.website;

                            resultPlaylist = playlistExpander.expand(f, t, d, tt).build();
                        }
                    }
                }

                // Checks run in order: cancellation, then a null result, then success.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (resultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(resultPlaylist);

                    // Notify listeners that the result is available
                    if (resultPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later ACTION_SAVE
                        // writes it.
                        lastPlaylist = resultPlaylist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcaster.sendBroadcast(msg);
                    }

                    if (saveAfterExpanding) {
                        // Moves the status on to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(resultPlaylist, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load, expand or setCurrentPlaylist left; if that is
                // nothing, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so stopping the service does not mark it
        // cancelled; otherwise a pending or running loader is cancelled, as is any pending or
        // running expander below.
        if (status != PlaylistStatus.SAVING &&
                fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}

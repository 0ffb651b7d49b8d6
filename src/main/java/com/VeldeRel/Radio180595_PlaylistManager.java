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
 * <p>
 * Coordinate loading and expanding of Playlists using its inner classes {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander}.
 * </p>
 */
public class Radio180595_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service and outlives any one of them while
     * the process lives; the static setter and getter read and write it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader reader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. This class only ever sets it to true, so once cancelled,
     * this instance treats every later LOAD or EXPAND as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcasts copy its name, so it must be set
     * before any broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    // Static Methods
    //

    /**
     * Create intent to load a playlist.
     * 
     * @return Load intent
     */
    static Intent createLoadIntent(/* @NotNull */final Context context, /* @NotNull */final String filename) {
        // This action equals getActionPrefix() + "action.LOAD", which is the string onHandleIntent
        // compares against.
        Intent intent = new Intent("com.VeldeRel.Radio180595.PlaylistManager.action.LOAD",
            null, context, Radio180595_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
        // Zero turns the age check in loadPlaylist off. Without this extra, onHandleIntent would
        // fall back to a one-day limit.
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Get the prefix for this package's actions.
     * 
     * @return The prefix for this package's actions
     */
    public static String getActionPrefix() {
        return "com.VeldeRel.Radio180595.PlaylistManager.";
    }

    /**
     * Get the current playlist loaded or expanded most recently by the PlaylistManager. Returns null if no playlists have been loaded or expanded yet.
     * 
     * @return The currently loaded playlist, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * If the PlaylistManager is currently expanding the Playlist, get its status.
     * 
     * @return true if the PlaylistManager is currently expanding the Playlist, else false
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * If the PlaylistManager is currently loading or expanding the Playlist, get its status.
     * 
     * @return true if the PlaylistManager is loading or expanding the Playlist, else false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * If the PlaylistManager is currently saving or expanding the Playlist, get its status.
     * 
     * @return true if the PlaylistManager is saving or expanding the Playlist, else false
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Remember the currently loaded playlist in a static variable.
     * 
     * @param currentPlaylist
     *            Currently loaded playlist to remember, which may be null
     */
    static void setCurrentPlaylist(/* @Nullable */final Playlist currentPlaylist) {
        Radio180595_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Read last saved status from preferences.
     * 
     * @param context
     *            Context from which to read the status preference
     * @return PlaylistManager status from preferences, or UNKNOWN if unable to determine from preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // The result is UNKNOWN when the key has never been written.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context
            .getSharedPreferences("com.VeldeRel.Radio180595.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            String readStatusName = playlistPrefs
                .getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException for any other string.
            readStatus = PlaylistStatus.valueOf(readStatusName);
        }
        return readStatus;
    }

    //
    // Constructor
    //

    public Radio180595_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio180595_PlaylistManager");
    }

    /**
     * Load the playlist from the file with the given name, unless the file is older than the given maximum age.
     * 
     * @param filename
     *            Name of the file containing the playlist to be loaded, not null
     * @param maxAgeMillis
     *            Maximum age of 'filename' playlist file in milliseconds since its last modified time, or zero to load regardless of its age
     * @return Newly loaded playlist, or null if stale or not loaded
     */
    private Playlist loadPlaylist(
        /* @NotNull */final String filename,
        final long maxAgeMillis) {

        PlaylistStatus overallResult = null;
        Playlist playlist = null;
        this.reader = new Playlist.PlaylistLoader();
        if (this.reader != null) {
            try {

                // The clock is read before the file, so the time spent reading does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.reader.load(this, filename);
                // A cancelled or failed read returns null without calling setStatus, so the status
                // stays LOADING, as set by onHandleIntent.
                if (this.reader.isCancelled() || this.reader.hasFailed()) {
                    playlist = null;
                }
                else {
                    long modifiedTimeMillis = this.reader.timestamp;
                    // Example: maxAgeMillis 86,400,000 (one day) and a file modified 25 hours ago
                    // give an offset of 90,000,000, which is over the limit, so the result is
                    // STALE. A negative offset means a modified time in the future, and that is
                    // also stale.
                    long offsetTimeMillis = currentTimeMillis - modifiedTimeMillis;
                    if (maxAgeMillis > 0
                        && (offsetTimeMillis < 0 || offsetTimeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.reader.createPlaylist(this);

                    overallResult = PlaylistStatus.FRESH;
                    setStatus(overallResult);
                    // AudioService hears about the playlist before currentPlaylist is replaced and
                    // before PLAYLIST_LOADED is broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                overallResult = PlaylistStatus.NOT_FOUND;
                setStatus(overallResult);
            }
            catch (IOException e) {
                e.printStackTrace();
                overallResult = PlaylistStatus.ERROR_LOADING;
                setStatus(overallResult);
            }
        }
        return playlist;
    }

    /**
     * Cancel playlist reading and link expanding, if any.
     */
    @Override
    public void onDestroy() {

        // Stop any current read

        if (this.status != PlaylistStatus.SAVING && this.reader != null
            && (this.reader.isRunning() || this.reader.isPending())) {
            // savePlaylist puts its writer in the same reader field, so the SAVING check keeps a
            // destroy from cancelling a write in progress.
            this.reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // End any current load, but not any
                                                                               // current save
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the LOAD, EXPAND and SAVE actions. The CANCEL action is handled in onStartCommand(Intent, int, int). The FILENAME extra of the EXPAND action is optional.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, one intent at a time, so a LOAD queued behind an
        // EXPAND waits for it to finish.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");

                // The one-day default (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the
                // extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // Show error
                }
                else {

                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel sources turns the result into CANCELLED_LOADING,
                    // even when a playlist was loaded.
                    if (!this.cancelled && (this.reader == null || !this.reader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) { // Broadcast the successful loading
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast
                                    .setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so receivers that call
                                // getCurrentPlaylist() see the new playlist.
                                Radio180595_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else { // Broadcast that loading failed, with the current status

                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING, whichever
                            // loadPlaylist left behind.
                            broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);

                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else { // Loading has been cancelled, broadcast 'canceled' error

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever a previous LOAD or EXPAND stored; with nothing stored
                // it reports ERROR_EXPANDING.
                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion, so error broadcasts name the source playlist.
                String playlistId = loadedPlaylist.id;
                // All four resource ids default to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply every one.
                int filesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent
                    .getIntExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent
                    .getIntExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String savePlaylist = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = savePlaylist != null && !"".equals(savePlaylist);
                saveAfterExpanding = saveAfterExpanding
                    && intent.getBooleanExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist;

                // A CANCEL handled before this intent was dequeued skips expansion entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else {

                    playlist = null;
                    if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.creator = loadedPlaylist.creator;
                                this.expander.info = loadedPlaylist.info;
                                this.expander.annotation = loadedPlaylist.annotation;
                                this.expander.location = loadedPlaylist.location;
                                // Runs on the worker thread; onStartCommand and onDestroy may call
                                // expander.cancel() from the main thread meanwhile.
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                }

                // Cancellation takes priority over a built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    // Expanding has been cancelled, broadcast 'canceled' error

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        // Broadcast the successful expansion

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers can read the expanded
                            // playlist.
                            Radio180595_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs only after EXPANDED has been broadcast, so the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePlaylist);
                        }
                    }
                    else {
                        // If expanding failed, broadcast error

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
                Playlist loadedPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled by onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Initialize data members that depend on application context.
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast goes through it and is delivered only
        // within this process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent would only see it after the
     * current work finished.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true; // Checked in onHandleIntent(Intent)
                if (this.reader != null) {
                    this.reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel any current read
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued;
                // onDestroy then repeats the cancellation.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the given playlist to the file specified by filename.
     *
     * @param playlist
     *            Playlist to save
     * @param filename
     *            Filename being saved
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The reader field holds the writer while the status is SAVING, which is what lets
            // onDestroy leave it running.
            this.reader = new Playlist.PlaylistLoader(playlist);
            if (this.reader == null) {
                return;
            }
            try {
                this.reader.save(this, filename);
                // Reached only if write did not throw; any IOException falls through to
                // ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {

                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Remember given status, also in the preferences for later retrieval.
     * 
     * @param newStatus
     *            New status to remember
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        // Mode 0 is Context.MODE_PRIVATE; the file name and key must match readStatus.
        SharedPreferences playlistPrefs = getSharedPreferences("com.VeldeRel.Radio180595.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the static is* queries see the new status as
                // soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast error and optionally playlist id and playlist filename info.
     * 
     * @param filename
     *            Playlist filename to broadcast, or null to be ignored
     * @param playlistId
     *            Id of current playlist to broadcast, or null to be ignored
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the error status before calling this.
        broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }
}

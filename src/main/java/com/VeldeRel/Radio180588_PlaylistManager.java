/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes it to a
 * file. CANCEL is acted on at once in onStartCommand on the main thread. The current playlist
 * lives in a static field shared across intents, so EXPAND and SAVE need an earlier LOAD or
 * setLoadedPlaylist. Each status change is stored in shared preferences for the static getStatus
 * helpers, and results go out as local broadcasts.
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

public class Radio180588_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
     * here resets it, so every later LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value given to setStatus; onDestroy reads it to spare a running save, and
     * error broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, and cancelled from the main thread by onStartCommand and
     * onDestroy while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Radio180588_PlaylistManager() {
        super("Radio180588_PlaylistManager");
    }

    private static Playlist loadedPlaylist;

    /**
     * Builds an explicit LOAD intent for this service; because the max age is stored explicitly,
     * the 86400000 ms default in onHandleIntent applies only to LOAD intents built elsewhere.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.VeldeRel.Radio180588.PlaylistManager.action.LOAD", null, context,
                Radio180588_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null on every failure path. Status becomes STALE, NOT_FOUND or ERROR_LOADING where
     * the cause is known, and is left unchanged when the loader reports finished.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Shadows the static field of the same name; only onHandleIntent replaces the static one,
        // after its cancellation check.
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return loadedPlaylist;

        try {
            // Taken before load() so the age is measured from when loading began.
            long curTimestamp = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // These returns leave the status at LOADING, as set by onHandleIntent, which then
            // reports a cancelled loader as CANCELLED_LOADING and a failed one as
            // PLAYLIST_NOT_LOADED.
            if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
                return loadedPlaylist;

            // Example: loading starts at 1000 and the loader's timestamp is 400, so age is 600;
            // with maxAgeMillis 500 that is STALE. A negative age is stale too, and maxAgeMillis
            // of 0 or less skips the check.
            long age = curTimestamp
                    - playlistLoader.timestamp;
            if ((maxAgeMillis > 0l) && ((age < 0l) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            loadedPlaylist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told here, before onHandleIntent checks for cancellation and before
            // the static field is set.
            AudioService.onPlaylistLoaded(loadedPlaylist);

            return loadedPlaylist;
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return loadedPlaylist;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the stored status rather than the instance field, so any component can ask without the
     * service running; UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences("com.VeldeRel.Radio180588.PlaylistManager", MODE_PRIVATE);
        if ((pref != null) && (pref.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Action strings use this prefix, but extra keys use "com.VeldeRel.PlaylistManager."
     * without the Radio180588 part.
     */
    public static String getPrefix() {
        return "com.VeldeRel.Radio180588" + "." + "PlaylistManager" + ".";
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is delivered,
        // so it is set before onHandleIntent needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue empties or after CANCEL calls stopSelf. The loader is cancelled by
     * setting its state directly unless the status is SAVING, so a save under way finishes; the
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        /*
         * Отказаться от записи списка воспроизведения в файл запрещается.
         */
        if (!(PlaylistStatus.SAVING.equals(status))) {
            if ((playlistLoader != null)
                    && ((playlistLoader.isRunning()) || (playlistLoader
                    .isPending())))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending())))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
     * still running instead of waiting behind it. The intent still goes to super, so it is queued
     * too and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.VeldeRel.Radio180588.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * ERROR broadcast; success sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!(""
                .equals(filename)))) {
            // Set before the write so onDestroy does not cancel this loader while it writes.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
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
     * commit() writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences pref = getSharedPreferences("com.VeldeRel.Radio180588.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus
                        .name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers set it first; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long maxAgeMillis;

            if ("com.VeldeRel.Radio180588.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so a missing filename still passes through
                // LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent
                        .getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                maxAgeMillis = intent.getLongExtra(
                        "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                if ((filename != null) && (!(("").equals(filename)))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, so CANCELLED_LOADING overrides any status
                    // loadPlaylist set; the flag, the loader or the expander alone is enough.
                    if ((cancelled)
                            || (((playlistLoader != null) && (playlistLoader
                            .isCancelled())) || ((playlistExpander != null) && (playlistExpander
                            .isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent
                                        .setAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistIntent
                                        .addCategory("android.intent.category.DEFAULT");

                                // Set before the broadcast so receivers calling getLoadedPlaylist
                                // get this playlist.
                                Radio180588_PlaylistManager.loadedPlaylist = loadedPlaylist;

                                playlistIntent.putExtra(
                                        "com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
                                playlistIntent.putExtra(
                                        "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(playlistIntent);
                            }
                        } else {
                            // The STATUS extra gives the cause: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING when the loader reported failure.
                            Intent errorIntent = new Intent();
                            errorIntent
                                    .setAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent
                                    .addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS",
                                    status.name());
                            errorIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.VeldeRel.Radio180588.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist this ends at ERROR_EXPANDING and an ERROR broadcast
                // carrying neither filename nor id.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    Playlist expandedPlaylist = null;

                    // Each id defaults to 0 and goes to Resources.getStringArray in
                    // expandPlaylist, so all four extras must name string-array resources.
                    int filesArrayId = intent.getIntExtra(
                            "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra(
                            "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra(
                            "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra(
                            "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent
                            .getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty FILENAME and SAVE_AFTER_EXPANDING set to true;
                    // otherwise FILENAME is ignored.
                    boolean needSaving = (filename != null) && (!("").equals(filename))
                            && (intent
                            .getBooleanExtra(
                                    "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else
                        expandedPlaylist = loadedPlaylist != null ? expandPlaylist(loadedPlaylist,
                                filesArrayId, titlesArrayId, descriptionsArrayId, trackTypesArrayId) : null;

                    // An expander cancelled mid-run is reported as cancelled even if it returned a
                    // playlist.
                    if ((playlistExpander != null)
                            && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before the static field is
                        // replaced by the result.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent
                                    .setAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent
                                    .addCategory("android.intent.category.DEFAULT");

                            // Later SAVE and EXPAND intents then work on the expanded playlist.
                            Radio180588_PlaylistManager.loadedPlaylist = expandedPlaylist;

                            playlistIntent.putExtra(
                                    "com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(playlistIntent);
                        }

                        // The save follows the broadcast, so the status moves from EXPANDED to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (needSaving)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.VeldeRel.Radio180588.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and turns a missing playlist or filename into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                filename = intent
                        .getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
                savePlaylist(getLoadedPlaylist(), filename);
            } else {
                // Cancellation itself is handled in onStartCommand.
                "com.VeldeRel.Radio180588.PlaylistManager.action.CANCEL".equals(action);
            }

        }
    }

    /**
     * Builds a new playlist from four string-array resources, carrying over the given playlist's
     * id, name, options, source, mirror and flags. The expander is stored in the field before
     * expanding so onStartCommand and onDestroy can cancel it; returns null when getResources()
     * returns null.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                    int filesArrayId, int titlesArrayId, int descriptionsArrayId,
                                    int trackTypesArrayId) {
        Playlist expandedPlaylist = null;

        Resources resources = getResources();
        if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (playlistExpander != null) {
                String[] filesArray = resources
                        .getStringArray(filesArrayId);

                String[] titlesArray = resources
                        .getStringArray(titlesArrayId);

                String[] descriptionsArray = resources
                        .getStringArray(descriptionsArrayId);

                String[] trackTypesArray = resources
                        .getStringArray(trackTypesArrayId);

                playlistExpander.options = playlist.options;
                playlistExpander.source = playlist.source;
                playlistExpander.mirror = playlist.mirror;
                playlistExpander.flags = playlist.flags;

                expandedPlaylist = playlistExpander.expand(filesArray, titlesArray,
                        descriptionsArray, trackTypesArray).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last value any instance wrote, not
     * necessarily a job still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING.equals(status)) || (PlaylistStatus.EXPANDING.equals(status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING.equals(status)) || (PlaylistStatus.EXPANDING.equals(status));
    }
}

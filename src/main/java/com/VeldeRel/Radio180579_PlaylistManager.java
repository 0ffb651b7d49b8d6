/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in the static currentPlaylist and reports each outcome through local
 * broadcasts. A load reads a saved file through Playlist.PlaylistLoader and rejects it when it is
 * older than the requested max age. An expand builds a new playlist from four string-array
 * resources through Playlist.PlaylistExpander and can then save it, and a save writes
 * currentPlaylist to a file. Each status change is stored in SharedPreferences so that the static
 * helpers can query progress without a service instance, while a cancel request acts early in
 * onStartCommand on the main thread.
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

public class Radio180579_PlaylistManager extends IntentService 
{
  /**
   * Static so that the static getter and setter can reach it without a service instance; each
   * successful load or expand replaces it, and a save writes whatever it holds at that moment.
   */
  private static Playlist currentPlaylist;
  /**
   * Runs on the worker thread, one intent at a time in arrival order, so loads, expands and saves
   * never overlap; the branches are chosen by action string and any other action does nothing.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    String action = intent.getAction();

    if (actionPlaylistLoad.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String  fileName = intent.getStringExtra(extraPlaylistFile);
      // A missing extra falls back to the one-day default; createLoadIntent passes 0, which
      // loadPlaylist treats as no age limit.
      long    maxAge = intent.getLongExtra(extraPlaylistMaxAge, defaultPlaylistMaxAge);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Null when the file is missing, stale, unreadable, cancelled or failed; for the first
      // three, loadPlaylist has already set the status that the not-loaded broadcast below
      // carries.
      Playlist newPlaylist = loadPlaylist(fileName, maxAge);
      // Checked after loading because a cancel is handled on the main thread while the load runs
      // here; even a fully loaded playlist is then dropped and currentPlaylist stays unchanged.
      if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (newPlaylist != null)
      { currentPlaylist = newPlaylist;
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(actionBroadcastPlaylistLoaded);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(extraPlaylistFile, fileName);
        iBroadcast.putExtra(extraPlaylistId, newPlaylist.id);
        localBroadcastManager.sendBroadcast(iBroadcast);
      }
      else
      { Intent iBroadcast = new Intent();
        iBroadcast.setAction(actionBroadcastPlaylistNotLoaded);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the reason here, for example STALE when the file exceeded maxAge or
        // NOT_FOUND when it does not exist.
        iBroadcast.putExtra(extraStatus, status.name());
        iBroadcast.putExtra(extraPlaylistFile, fileName);
        localBroadcastManager.sendBroadcast(iBroadcast);
      }
      return;
    }

    if (actionPlaylistExpand.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works from a snapshot, so a setCurrentPlaylist call during the expansion does not change
      // its input.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      { setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each id is 0 when its extra is absent; the four arrays are passed to expand side by side.
      int expandedPlaylistFilesResId = intent.getIntExtra(extraExpandedPlaylistFilesResId, 0);
      int expandedPlaylistTitlesResId = intent.getIntExtra(extraExpandedPlaylistTitlesResId, 0);
      int expandedPlaylistDescriptionsResId = intent.getIntExtra(extraExpandedPlaylistDescriptionsResId, 0);
      int expandedPlaylistTypesResId = intent.getIntExtra(extraExpandedPlaylistTypesResId, 0);
      // Read with the same key as the load file name, because extraExpandedPlaylistFile equals
      // extraPlaylistFile.
      String expandedPlaylistFile = intent.getStringExtra(extraExpandedPlaylistFile);
      // Saving needs a non-empty file name and the flag set to true; if either is missing, the
      // expansion still runs but the save is skipped.
      boolean savePlaylist = ((expandedPlaylistFile != null) && !"".equals(expandedPlaylistFile) && intent.getBooleanExtra(extraSaveAfterExpanding, false));

      Playlist expandedPlaylist = null;
      if (cancelRequested)
      { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      else if (playlist!= null)
      { Resources resources = getResources();
        if (resources != null)
        {
          // Stored in the field so that onStartCommand and onDestroy can cancel it while expand
          // runs on this thread.
          playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	      if (playlistExpander != null)
	      { String[] expandedPlaylistFiles = resources.getStringArray(expandedPlaylistFilesResId);
	        String[] expandedPlaylistTitles = resources.getStringArray(expandedPlaylistTitlesResId);
	        String[] expandedPlaylistDescriptions = resources.getStringArray(expandedPlaylistDescriptionsResId);
	        String[] expandedPlaylistTypes = resources.getStringArray(expandedPlaylistTypesResId);
            // Metadata that the constructor does not take is copied over, so the expanded playlist
            // keeps it.
            playlistExpander.description = playlist.description;
            playlistExpander.imageUrl = playlist.imageUrl;
            playlistExpander.website = playlist.website;
            playlistExpander.category = playlist.category;
            expandedPlaylist = playlistExpander.expand(expandedPlaylistFiles, expandedPlaylistTitles, expandedPlaylistDescriptions, expandedPlaylistTypes).build();
          }
        }
      }

      // A cancel that arrived during expand wins even when a playlist was built; the result is
      // dropped and currentPlaylist stays as it was.
      if ((playlistExpander != null) && playlistExpander.isCancelled())
      { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (expandedPlaylist != null)
      { setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, and currentPlaylist is replaced only
        // afterwards.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        { Intent iBroadcast = new Intent();
          iBroadcast.setAction(actionBroadcastPlaylistExpanded);
          iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          iBroadcast.putExtra(extraPlaylistId, expandedPlaylist.id);
          localBroadcastManager.sendBroadcast(iBroadcast);
        }
        // Runs after the expanded broadcast, so receivers learn of the new playlist first, and a
        // separate saved or error broadcast follows.
        if (savePlaylist)
          savePlaylist(expandedPlaylist, expandedPlaylistFile);
      }
      else
      { setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }

    if (actionPlaylistSave.equals(action))
    { setStatus(PlaylistStatus.SAVING);
      // Saves currentPlaylist as it is now; a null playlist or a missing or empty name ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(extraPlaylistFile));
      return;
    }

    // The cancel has already acted in onStartCommand, so by the time it reaches the queue nothing
    // is left to do.
    if (actionPlaylistCancel.equals(action))
    { return;
    }
  }

  /**
   * Called on the main thread for every start request before the intent is queued, so it is the
   * only place a cancel can act while the worker is busy.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Values written here on the main thread are read on the worker, which is why these fields are
    // volatile.
    if ((intent != null) && actionPlaylistCancel.equals(intent.getAction()))
    { cancelRequested = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      // Requests that the service stop; onDestroy then cancels any loader or expander that is
      // still running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null without touching status if the loader was cancelled or failed, which leaves the
   * caller to choose between CANCELLED_LOADING and a not-loaded broadcast.
   */
  private Playlist loadPlaylist(String filePath, long maxAge)
  { Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
      try
      { long now = System.currentTimeMillis();
        playlistLoader.load(this, filePath);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
          return playlist;
        long playlistAge = now - playlistLoader.timestamp;
        // Any age outside 0..maxAge is stale, including a timestamp in the future; with maxAge
        // 86400000 and a file saved 90000000 ms ago, the age 90000000 exceeds maxAge, so the
        // result is STALE and null. A maxAge of 0 or less skips this check.
        if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge)))
        { setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = playlistLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told here, before onHandleIntent checks for a cancel, so it receives the
        // playlist even if that check then discards it.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      { setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      { e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Replaces playlistLoader with one wrapping the playlist, so a later cancel or onDestroy acts on
   * this save loader; a null playlist, an empty name or an IOException all fall through to
   * ERROR_SAVING and an error broadcast naming the file.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  { if ((playlist != null) && (fileName != null) && !"".equals(fileName))
    { setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
        try
        { playlistLoader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          Intent iBroadcast = new Intent();
          iBroadcast.setAction(actionBroadcastPlaylistSaved);
          iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          iBroadcast.putExtra(extraPlaylistFile, fileName);
          localBroadcastManager.sendBroadcast(iBroadcast);
          return;
        }
        catch (IOException e)
        { e.printStackTrace();
        }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Volatile because the main thread reads and changes these in onStartCommand and onDestroy while
   * the worker creates and uses them.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Used both as the SharedPreferences file name and as the prefix of every action string.
   */
  private static final String NAME = "com.VeldeRel.Radio180579.PlaylistManager";

  private static final String KEY_PREFIX = NAME + ".";

  private static final String KEY_STATUS = "STATUS";

  // Intent extras use a prefix without the station id
  private static final String EXTRA_NAME = "com.VeldeRel.PlaylistManager";

  public static String getPrefix() { return KEY_PREFIX; }

  /**
   * Set only in onStartCommand; onHandleIntent checks it after a load and before an expand.
   */
  private volatile boolean cancelRequested;
  /**
   * Always carries the current status name, but the file and id are added only when non-null, so
   * receivers must handle either one being absent.
   */
  private void broadcastError(String playlistFile, String playlistId)
  { Intent iBroadcast = new Intent();
    iBroadcast.setAction(actionBroadcastError);
    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    iBroadcast.putExtra(extraStatus, status.name());
    if (playlistFile != null)
      iBroadcast.putExtra(extraPlaylistFile, playlistFile);
    if (playlistId != null)
      iBroadcast.putExtra(extraPlaylistId, playlistId);
    localBroadcastManager.sendBroadcast(iBroadcast);
  }

  /**
   * Writes synchronously with commit, so readStatus from another component sees the new value once
   * this returns; the field keeps the copy used in broadcasts.
   */
  private void setStatus(PlaylistStatus newStatus)
  { status = newStatus;
    SharedPreferences pref = getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if (pref != null)
    { SharedPreferences.Editor editor = pref.edit();
      if (editor != null)
      { editor.putString(KEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the stored value rather than the field, because callers have no service instance;
   * returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  { PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if ((pref != null) && pref.contains(KEY_STATUS))
    { String status = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return result;
  }

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;

  static final String actionPlaylistLoad        = NAME + ".action.LOAD";
  static final String actionPlaylistExpand      = NAME + ".action.EXPAND";
  static final String actionPlaylistSave        = NAME + ".action.SAVE";
  static final String actionPlaylistCancel      = NAME + ".action.CANCEL";

  static final String extraExpandedPlaylistFilesResId =
    EXTRA_NAME + ".extra.FILES_RES_ID";

  static final String extraExpandedPlaylistTitlesResId =
    EXTRA_NAME + ".extra.TITLES_RES_ID";

  static final String extraExpandedPlaylistDescriptionsResId =
    EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";

  static final String extraExpandedPlaylistTypesResId =
    EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";

  static final String extraPlaylistFile         = EXTRA_NAME + ".extra.FILENAME";
  static final String extraExpandedPlaylistFile = extraPlaylistFile;
  static final String extraStatus               = EXTRA_NAME + ".extra.STATUS";
  static final String extraPlaylistId           = EXTRA_NAME + ".extra.PLAYLIST_ID";
  static final String extraPlaylistMaxAge       = EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
  static final String extraSaveAfterExpanding   = EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";

  static final String actionBroadcastPlaylistLoaded     = NAME + ".broadcast.PLAYLIST_LOADED";
  static final String actionBroadcastPlaylistNotLoaded  = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  static final String actionBroadcastPlaylistExpanded   = NAME + ".broadcast.PLAYLIST_EXPANDED";
  static final String actionBroadcastPlaylistSaved      = NAME + ".broadcast.PLAYLIST_SAVED";
  static final String actionBroadcastError              = NAME + ".broadcast.ERROR";

  /**
   * One day in milliseconds.
   */
  static final long defaultPlaylistMaxAge = 86400000L;

  public Radio180579_PlaylistManager() { super("Radio180579_PlaylistManager"); }

  // Builds a load request that accepts a saved playlist of any age
  static Intent createLoadIntent(Context context, String fileName)
  { Intent intent = new Intent(actionPlaylistLoad, null, context, Radio180579_PlaylistManager.class);
    intent.putExtra(extraPlaylistFile, fileName);
    intent.putExtra(extraPlaylistMaxAge, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static boolean isExpanding(ContextWrapper context)
  { return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * These helpers report the last stored status, which stays in place after the service stops
   * until the next setStatus call.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  { PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  { PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Every broadcast goes through this process-local manager, so only receivers in the same app
   * process see the results.
   */
  public void onCreate() { super.onCreate(); localBroadcastManager = LocalBroadcastManager.getInstance(this); }

  /**
   * The loader is left alone while status is SAVING, because savePlaylist has replaced it with the
   * save loader; otherwise a running or pending loader and expander are cancelled.
   */
  public void onDestroy()
  { if (status != PlaylistStatus.SAVING)
    {
      if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * Bypasses the worker queue; a load or expand that finishes later overwrites what is set here.
   */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

}

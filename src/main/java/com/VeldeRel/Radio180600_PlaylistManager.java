/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by an action string built from getPrefix(). Each step records a PlaylistStatus
 * both in the status field and in private shared preferences, so the static query methods can read
 * progress from any context without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist becomes the
 * static currentPlaylist that later EXPAND and SAVE requests work on, while a CANCEL intent is
 * handled first in onStartCommand, which flags the service and stops any running loader or
 * expander.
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

public class Radio180600_PlaylistManager
extends IntentService
{
  /**
   * Static so it outlives each service instance; replaced only by a successful LOAD or EXPAND, or
   * through setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist                     currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean                    cancelled;
  private volatile PlaylistStatus             status           = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so onStartCommand and onDestroy, running on the main thread, can reach the
   * loader or expander busy in onHandleIntent.
   */
  private volatile PlaylistLoader             playlistLoader;
  private volatile PlaylistExpander           playlistExpander;
  private LocalBroadcastManager               broadcastManager;

  

  /* -------------- */
  /* -- Methods -- */
  /* -------------- */

  static Intent createLoadIntent(Context context, String filename)
  {
    // Passes a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default
    // that onHandleIntent uses when the extra is missing.
    final Intent i = new Intent(getPrefix() + "action.LOAD", null, context, Radio180600_PlaylistManager.class);
    i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  /**
   * Returns null on cancel, failure, staleness or I/O error; on cancel or loader failure it sets
   * no status, so the LOADING set by onHandleIntent is left in place.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs)
  {
    Playlist result = null;
    playlistLoader = new PlaylistLoader();
    if (playlistLoader == null)
      return result;
    PlaylistStatus err = PlaylistStatus.UNKNOWN;
    
    try
    {
      // Taken before the load so that the age is measured from the moment loading began.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);

      if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
        return result;

      // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the age exceeds
      // the limit and the playlist is STALE; a timestamp in the future gives a negative age, which
      // is also stale.
      long playlistAgeInMillisecs = now - playlistLoader.timestamp;
      if ((max_age_millisecs > 0) && ((playlistAgeInMillisecs < 0) || (playlistAgeInMillisecs > max_age_millisecs)))
      { // Stale playlist
        setStatus(PlaylistStatus.STALE);
        return result;
      }

      result = playlistLoader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the new playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(result);
      return result;
    }
    catch (FileNotFoundException e)  { err = PlaylistStatus.NOT_FOUND; }
    catch (IOException e)            { err = PlaylistStatus.ERROR_LOADING; e.printStackTrace(); }

    setStatus(err);
    return result;
  }

  /**
   * Reads the status persisted by setStatus, so components outside the service see the last step
   * reached; a missing key or missing preferences give UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.VeldeRel.Radio180600.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs == null)
      return result;
    String value = (sharedPrefs.contains("STATUS") ? sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name());
    return PlaylistStatus.valueOf(value);
  }

  

  /* -------------------------- */
  /* -- Getters and Setters -- */
  /* -------------------------- */
  
  public static String getPrefix() { return "com.VeldeRel.Radio180600.PlaylistManager."; }

  static void setCurrentPlaylist(Playlist playlist) { Radio180600_PlaylistManager.currentPlaylist = playlist; }

  /**
   * On success broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    PlaylistStatus err = PlaylistStatus.ERROR_SAVING;

    if ((playlist != null) && (filename != null) && !"".equals(filename))
    { 
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;

      try
      {
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        final Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(i);
        return;
      }
      catch (IOException e) { err = PlaylistStatus.ERROR_SAVING; e.printStackTrace(); }
    }

    setStatus(err);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences sharedPrefs = getSharedPreferences("com.VeldeRel.Radio180600.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs == null)
      return;
    final SharedPreferences.Editor editor = sharedPrefs.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", status.name());
    editor.commit();
  }

  /**
   * The broadcast carries the current status name, so each caller sets the status first.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    final Intent i = new Intent();
    i.setAction(getPrefix() + "broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
    if (playlist_id != null)
      i.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  

  /* ---------- */
  /* -- IoC -- */
  /* ---------- */
  
  public Radio180600_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Radio180600_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs at once on the main thread while onHandleIntent works through queued
    // intents, so a cancel seen here reaches an operation already in progress; the intent is still
    // passed on and queued.
    if ((intent != null) && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
    { // CANCEL the current operation
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running; only a pending or running load is cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
      playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    Playlist playlist;
    final String action = intent.getAction();

    if ((getPrefix() + "action.LOAD").equals(action))
    { // LOAD the specified playlist
      // Set before the filename is checked so that isLoadingOrExpanding reports true for the whole
      // request.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
      final long max_age_millisecs = intent.getLongExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L /* one day */);
      if ((filename == null) || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      playlist = loadPlaylist(filename, max_age_millisecs);

      // Checked before the null test so that a cancelled load reports CANCELLED_LOADING instead of
      // PLAYLIST_NOT_LOADED.
      if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      // A null result keeps the status loadPlaylist set, such as STALE, NOT_FOUND or
      // ERROR_LOADING, and reports it through PLAYLIST_NOT_LOADED rather than the error broadcast.
      if (playlist == null)
      {
        final Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.VeldeRel.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
        return;
      }

      if (playlist == null)
        return;

      final Intent i = new Intent();
      i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      i.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", filename);
      i.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(i);
    }
    else if ((getPrefix() + "action.EXPAND").equals(action))
    { // EXPAND the current playlist with the specified resources, and SAVE it (if SAVE_AFTER_EXPANDING is specified)
      setStatus(PlaylistStatus.EXPANDING);
      playlist = currentPlaylist;

      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // Saved so that the error broadcasts after expansion name the playlist that was being
      // expanded.
      final String cur_playlist_id = playlist.id;

      // Each resource id falls back to 0 when its extra is missing and is passed as is to
      // getStringArray.
      final int files_resid = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titles_resid = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptions_resid = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int track_types_resid = intent.getIntExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

      final String filename = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME");
      // A null or empty filename turns saving off without an error.
      final boolean save_playlist = ((filename != null) && !"".equals(filename) && intent.getBooleanExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      Playlist result = null;

      // A cancel that arrived before expansion started stops the request here.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        final Resources resources = getResources();
        if (resources != null)
        {
          // The expander takes the current playlist's id, name, title, author, description and
          // version, plus the four string arrays, and build() returns a new Playlist.
          playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
          if (playlistExpander != null)
          {
            final String[] files = resources.getStringArray(files_resid);
            final String[] titles = resources.getStringArray(titles_resid);
            final String[] descriptions = resources.getStringArray(descriptions_resid);
            final String[] track_types = resources.getStringArray(track_types_resid);

            playlistExpander.title = playlist.title;
            playlistExpander.author = playlist.author;
            playlistExpander.description = playlist.description;
            playlistExpander.version = playlist.version;

            result = playlistExpander.expand(files, titles, descriptions, track_types).build();
          }
        }
      }

      // Cancellation is checked before the null result so that a cancelled expansion reports
      // CANCELLED_EXPANDING.
      if ((playlistExpander != null) && playlistExpander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, cur_playlist_id);
        return;
      }
      
      if (result == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, cur_playlist_id);
        return;
      }
      
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is told before the broadcast and before currentPlaylist is replaced.
      AudioService.onPlaylistExpanded(result);

      if (result == null)
        return;

      final Intent i = new Intent();
      i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = result;
      i.putExtra("com.VeldeRel.PlaylistManager.extra.PLAYLIST_ID", result.id);
      broadcastManager.sendBroadcast(i);

      // Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING and
      // then to SAVED or ERROR_SAVING.
      if (save_playlist)
        savePlaylist(result, filename);
    }
    else if ((getPrefix() + "action.SAVE").equals(action))
    { // SAVE the current playlist to the specified file
      // Set here so that even invalid input shows SAVING first; savePlaylist then turns it into
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.FILENAME"));
    }
    else if ((getPrefix() + "action.CANCEL").equals(action))
    { // CANCEL the current operation (must be called via startService() so that, not only will onHandleIntent() execute, but also onStartCommand())
      ;
    }
  }
}

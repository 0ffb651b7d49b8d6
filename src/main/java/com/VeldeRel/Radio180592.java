/*
 * Lists the tracks of one radio playlist and drives playback through AudioService, keeping its own
 * playlist field in step with the player's list. On create it either asks the playlist manager
 * service to load or expand the playlist, whose answer comes back as a local broadcast, or builds
 * the list from resource arrays. onStart binds the player and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so code touching either service must
 * tolerate null. Buttons and menus send action intents to the services, set sounds after a
 * permission chain, share text, or fetch track details in background tasks shown in managed
 * dialogs.
 */
package com.VeldeRel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of MediaPlayer audio files.
 */
public class Radio180592 extends AndromoActivity implements View.OnClickListener,
              AudioListAdapter.TrackClickListener,
              AudioListAdapter.ItemContextListener {
   //region Constants
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog
    * for each id and onPrepareDialog fills it, and for the progress id it also starts the fetch of
    * track details.
    */
   private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

   /**
    * Codes 1 to 3 serve three roles at once: they are the type argument of setItemAsSound, the
    * request code handed to requestPermissions and switched on in onRequestPermissionsResult, and
    * the context-menu group ids for ringtone, notification and alarm. Keep the three uses on the
    * same numbers.
    */
   private static final int REQUEST_ADD_RINGTONE_ACTION = 1;
   private static final int REQUEST_ADD_NOTIFICATION_ACTION = 2;
   private static final int REQUEST_ADD_ALARM_ACTION = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches it and then
    * resumes the pending set-sound request kept in permissionRequestType and permissionItemIndex.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   //region Saved instance state keys
   private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate. Changing a string on
    * one side only makes the restore read null, false or 0 after a rotation.
    * STATE_GETTING_TRACK_INFO holds the item whose details were still being fetched, and
    * STATE_LAST_BAD_HTML holds lastFailedUrl.
    */
   private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String STATE_STATUS_TEXT = "StatusText";
   //endregion
   //endregion

   //region Data
   private static boolean defaultEnabled = true;
   /**
    * Shared by every instance; isParentReachable asks it, with the "material" argument, whether
    * the parent activity can be reached.
    */
   private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

   /**
    * Title color from onToolbarSwatchReady, used as the background of the playback controls.
    */
   private int toolbarColor;
   /**
    * Mirrors the text last given to setTrackTitle, so it survives recreation through the saved
    * state and lets the broadcast handlers tell whether the title shows the "no track" string.
    */
   private String statusText;
   private AudioService audioService;         // The audio player service.
   /**
    * Each receiver is created and registered in onStart only while its field is null, and onStop
    * unregisters it and sets the field back to null, so there is at most one registration per
    * start.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;         // True when bound to audio cache service; false if not.
   private AudioCacheService audioCacheService;       // The audio cache service.
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;                // The view used to display the track info, if any.
   int trackInfoScrollY;                      // The ScrollView scrollY for the get track info dialog.
   String trackInfoTitle;                     // The track title for the get track info dialog.
   String trackInfoAlbum;                     // The track album for the get track info dialog.
   String trackInfoArtist;                    // The track artist for the get track info dialog.
   String trackInfoYear;                      // The track year for the get track info dialog.
   String trackInfoShoutcast;                 // The track shoutcast for the get track info dialog.
   String trackInfoDescription;               // The track description for the get track info dialog.
   AudioItem trackInfoItem;                   // The item used to get track info.
   TrackInfoTask trackInfoTask;               // The task used to get the track info.
   /**
    * Saved and restored with the instance state. It is written from the stream-info task's error
    * callback; volatile makes that write visible to later reads on the main thread.
    */
   volatile String lastFailedUrl;             // The last URL whose track info could not be read
   /**
    * True when the resource track lists can be expanded by the playlist manager. It decides
    * whether onCreate loads the saved file, whether onStop saves the list and whether onRestart
    * reloads or re-expands it.
    */
   private boolean playlistExpandable;
   private boolean playFirstOnStart;          // True to play first item when playlist is loaded.
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;    // Whether to start the progress when the menu item is ready.
   /**
    * Whether the options menu keeps its refresh item; saved with the instance state so a recreated
    * menu matches.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;                  // Whether the get track info dialog is being shown.
   private Playlist playlist;
   private ActiveTask cacheLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   int appNameResId = -1;                     // The application name resource ID.
   /**
    * Both permission fields use -1 for no pending request. They are set before any dialog or
    * permission request is shown and reset to -1 on every path that finishes, declines or cancels
    * it, so a later callback never acts on a stale item.
    */
   private int permissionRequestType = -1;    // Current permission authorization action
   private int permissionItemIndex = -1;      // Track item index for permission authorization action
   /**
    * Read from preferences in onStart on each start.
    */
   private PlaybackSource playerType = PlaybackSource.STREAM;
   /**
    * One Toast is created on first use and reused, so a new message replaces the text of the one
    * on screen instead of queueing another toast behind it.
    */
   private Toast toast = null;
   // Primary and secondary colors, based on toolbar background color
   private int primaryColor = -536870913;
   /**
    * Both colors are replaced by applyToolbarColor(-1) at the end of onCreate and again whenever
    * the toolbar swatch arrives.
    */
   private int secondaryColor = -536870913;
   /**
    * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind that
    * has been issued but may not have connected. onStart binds only when both are false, and
    * onStop unbinds when either is true, so a pending bind is also released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;    // True when a service bind is issued.
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   /**
    * Phase of the blinking time display, flipped on every blink tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted from task
    * callbacks run on the UI thread where dialogs may be shown.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate, -1 until then.
    */
   private int displayRotation = -1;
   private int autoPlayTrackIndex = -1;       // The track index to auto-play, if any (-1 for none).

   /**
    * On connect it first reconciles playlists: a non-empty player list that matches ours replaces
    * our instance so both share one object, while an empty or missing player list gets ours. Only
    * then does it start any pending auto-play, so playTrack sees the synced list.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through serviceRef, whose get() may yield null; every
         // later use of audioService checks for that.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // Update the play/pause buttons state.
         updatePlaybackUi();

         // If paused, make sure the time is blinking.
         if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startCursorBlink();
         }

         if (playlist != null && audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // A non-empty player list that does not match ours is left alone. Our list then stays
            // separate, and isCurrentPlaylistPlaying stays false, so the controls do not mirror
            // that other list.
            if (playerPlaylist != null && playerPlaylist.size() != 0) {
               // Adopt the player's playlist if it is the same list
               if (playlist.matches(playerPlaylist)) {
                  // From here on our field and the player hold the same Playlist object, so index
                  // and state changes made by either side are seen by the other.
                  playlist = playerPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  // Notify our local list adapter
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(playerPlaylist);
                  }
               }
            }
            else {
               // Set player playlist to activity list
               audioService.setPlaylist(playlist);
               // The player had no list or an empty one, so it takes ours without starting
               // playback on its own.
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }

            // An explicit track index from the launch intent wins over the first-track rule. Both
            // flags are cleared so a later reconnect does not replay. Example: AutoPlayTrack=2
            // plays index 2, and index 0 is never started.
            if (autoPlayTrackIndex >= 0) {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               playFirstOnStart = false;
               return;
            }
            if (playFirstOnStart) {
               playTrack(0);
               playFirstOnStart = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The cache service is taken from the binder the same way as the player service, and the
         // two file names below are fixed for this list.
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;

         // Set the cache files used by this list
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.prefetchFile("Radio180592_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Called when the service goes away unexpectedly; clearing the flag lets the next onStart
         // bind again.
         cacheServiceBound = false;
         cacheLoader = null;
      }
   };

   // Toggles the current time view to make it blink
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick shows the view when blinkVisible is true and hides it otherwise, then flips
         // the flag. Starting from false, ticks go hidden, shown, hidden, and so on;
         // stopCursorBlink forces the view visible so it never stays hidden after the timer stops.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reads the player position, where -1 means none and shows "0:00". It then reposts itself
         // one second later only while the player is playing, so the loop ends by itself on pause
         // or stop. The seek bar branch returns early so the time text is not set twice.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(Radio180592.this.progressUpdater, 1000L);
               }
               return;
            }

            // No seek bar: only the time text is updated, and the loop reposts through the time
            // view instead.
            int position = audioService.getPosition();
            if (position != -1) {
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               currentTimeView.postDelayed(Radio180592.this.progressUpdater, 1000L);
            }
         }
      }
   };
   //endregion

   /**
    * Builds a descriptive text of the selected item suitable for sharing.
    */
   private String describeItem(AudioItem item) {
      // Make sure item is valid
      String desc = "";
      // Builds "title (album, artist, year)", leaving out empty parts, then appends the URL when
      // it is shareable. Example: title "Song", no album, artist "Band", year "1999" gives "Song
      // (Band, 1999)". With only a title the parentheses are omitted.
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            // Check for additional metadata info
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // If we have additional info, add it in parenthesis
            if (hasAlbum || hasArtist || hasYear) {
               desc = title + " (";
               if (hasAlbum) {
                  desc += album;
                  if (hasArtist) desc += ", " + artist;
                  if (hasYear) desc += ", " + year;
               }
               else if (hasArtist) {
                  desc += artist;
                  if (hasYear) desc += ", " + year;
               }
               else if (hasYear) desc += year;
               desc += ")";
            }
            else {
               desc = title;
            }

            // Only items whose URL may be shared get it appended, separated by a space.
            if (item.hasShareableUrl()) {
               if (desc.length() > 0) desc += " ";
               desc += item.uri;
            }
         }
         // Else no title - just use the URL and ignore other metadata
         else {
            // Without a title the other metadata is ignored, and the URI alone is used if present;
            // an item with neither yields "".
            String url = item.uri;
            if (url != null && url.length() > 0) {
               desc = item.uri;
            }
         }
      }

      // An empty desc yields "", so the callers fall back to the app name.
      return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
   }

   /**
    * Sets the selected item as a sound once external storage may be written.
    *  @param type       The permission request type (1 ringtone, 2 notification, 3 alarm).
    *  @param itemIndex  The selected item index.
    */
   private void setItemAsSound(int type, int itemIndex) {
      // Check that we have permission to write external storage
      permissionRequestType = type;
      permissionItemIndex = itemIndex;
      // Three outcomes: storage permission missing with rationale wanted shows an explanation
      // dialog first; missing without rationale requests it at once; granted starts the sound
      // change now. The request code equals type, so onRequestPermissionsResult maps the answer
      // back to the same sound kind using permissionItemIndex.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show dialog explaining why we need permission(s)
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Runs later, when the user confirms, so it reads the pending type from
                        // the field rather than the method argument.
                        ActivityCompat.requestPermissions(Radio180592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           permissionRequestType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel or any other button drops the pending request.
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestType = -1;
                  permissionItemIndex = -1;
               }
            };
            showConfirmDialog(message, clickListener, cancelListener);
            return;
         }

         // We can request now
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                           type);
         return;
      }

      // If we get here, we have permission to write to external storage
      switch (type) {
         // Maps 1, 2 and 3 to the matching RingtoneManager type; any other type does nothing here.
         case 1: startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
         case 2: startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
         case 3: startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
      }

      // Disable set sound actions
      permissionRequestType = -1;
      // Cleared only on the granted path; on the request paths the pending values must survive
      // until the permission result arrives.
      permissionItemIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved playlist file when it is not older than
    * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
    * PlaylistManagerReceiver expands from resources on the latter.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      Intent intent = new Intent("com.VeldeRel.Radio180592.PlaylistManager.action.LOAD", null,
                                    this, Radio180592_PlaylistManager.class);
      intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180592_playlist.json");
      intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Shows the stream metadata of an item in the track info dialog.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      // Clearing these first marks the fetch as finished, so onSaveInstanceState stops saving the
      // item. The rest is posted because the task callback may run off the main thread, and
      // dialogs must be handled on the UI thread.
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      // Post to the main thread
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

               // != compares references, so only the exact object returned by StreamInfo.empty(),
               // as passed on fetch errors, takes the "no stream info" branch.
               if (info != null && info != StreamInfo.empty()) {
                  String lineSeparator = System.getProperty("line.separator");

                  // When the stream reports a song, it goes under the station title after a blank
                  // line. Example: item "Radio One" with song "Tune" gives "Radio One", an empty
                  // line, then "Tune".
                  trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator +
                     info.getSongTitle() : item.title;

                  // Status - online/offline
                  String shoutcastText = (info.status != 0)
                                             ? getString(R.string.metadata_status_online)
                                             : getString(R.string.metadata_status_offline);

                  // Current listeners
                  shoutcastText += lineSeparator +
                                   getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

                  // Peak listeners
                  shoutcastText += lineSeparator +
                                   getString(R.string.metadata_peak_listeners, info.peakListeners);

                  // Max listeners
                  shoutcastText += lineSeparator +
                                   getString(R.string.metadata_max_listeners, info.maxListeners);

                  // Bitrate
                  shoutcastText += lineSeparator +
                                   getString(R.string.metadata_bitrate, info.bitrate);

                  // The text built above has one line each for online status, current and unique
                  // listeners, peak, maximum and bitrate.
                  trackInfoShoutcast = shoutcastText;
               }
               // Else - no stream info
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Can't get anything else that is useful
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new dialog starts at the top; onSaveInstanceState later stores the real scroll
               // offset if the activity is recreated.
               trackInfoScrollY = 0;
               // Start the track info dialog
               showingTrackInfo = true;
               // The flag must be set before showDialog, because onPrepareDialog fills the views
               // only while it is true.
               showDialog(DIALOG_TRACK_INFO);

               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * Sets the mode on both our list and the player's so the shuffle indicator matches either, then
    * stores the enum name under PLAYLIST_MODE. getPlaylistMode reads it back with valueOf, so
    * renaming a ShuffleMode constant makes an old saved value throw.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      // Set both player and playlist for icon accuracy
      if (playlist != null) playlist.shuffleMode = shuffleMode;
      Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (playerPlaylist != null) playerPlaylist.shuffleMode = shuffleMode;

      // Save in preferences for next time
      SharedPreferences prefs = getAudioPreferences();
      SharedPreferences.Editor editor;
      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the new mode is already stored when the toast shows.
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showMessageToast(toastText);
      }
   }

   /**
    * Same pattern as setPlaylistMode: player, our list and the REPEAT_MODE preference all get the
    * new mode. The preference holds the enum name, so it depends on the RepeatMode constant names.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      // Set both player and playlist for icon accuracy
      if (audioService != null) audioService.setRepeatMode(repeatMode);
      if (playlist != null) playlist.repeatMode = repeatMode;

      // Save in preferences for next time
      SharedPreferences prefs = getAudioPreferences();
      SharedPreferences.Editor editor;
      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showMessageToast(toastText);
      }
   }

   /**
    * Both buttons share clickListener, which tells them apart through the which argument;
    * cancelListener covers back-press or an outside tap, which fire neither button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows the pause button while playing and the play button otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {
      // The pause button shows only when playing and the player holds our list; if the player is
      // busy with another list, the play button shows.
      boolean showPause = playing && isCurrentPlaylistPlaying();

      // Views are looked up lazily and cached; onStop drops some caches so they are looked up
      // again after restart.
      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         if (showPause) playButton.setVisibility(View.GONE);
         else playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showPause) pauseButton.setVisibility(View.VISIBLE);
         else pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False when the cache service is unbound or the name is null or empty; otherwise it checks
    * whether a file exists at the path the cache service reports for that name.
    */
   private boolean cacheFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
             new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * False for null and for the URL whose stream info last failed, so a failing stream is not
    * queried again in a row.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(lastFailedUrl);
   }

   /**
    * Remembers the request, then asks the user to open the system write-settings screen. On OK,
    * onActivityResult with REQUEST_WRITE_SETTINGS picks the pending request up again; on Cancel or
    * dismiss it is dropped.
    */
   private void requestWriteSettingsPermission(int requestType, int itemIndex) {
      // Save request data until we get the needed permission
      permissionRequestType = requestType;
      permissionItemIndex = itemIndex;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package: URI chooses which app's write-settings page the system screen
                  // opens.
                  intent.setData(Uri.parse("package:com.VeldeRel"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  permissionRequestType = -1;
                  permissionItemIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionItemIndex = -1;
         }
      };
      showConfirmDialog(message, clickListener, cancelListener);
   }

   /**
    * Hands the new playlist to the player, keeping the player's current track.
    */
   private void syncPlayerPlaylist(Playlist newPlaylist) {
      // Keeps the player on its current track when a reloaded list replaces ours. If the player's
      // list is another instance and does not match the new list, the player is left untouched. If
      // it matches, the new list's current index is aligned with the player's track. When the
      // player holds our own instance, only the state is copied.
      if (audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            Playlist.initialize();
            if (!currentPlaylist.isEqualTo(playlist)) {
               if (!currentPlaylist.matches(newPlaylist)) {
                  return;
               }
               // See if we have matching current position
               int playlistPosition = currentPlaylist.getCurrentIndex();
               // The player's own index is trusted only when it points at the item the player is
               // on. Otherwise the item is searched in the new list, first as an object, then by
               // URI. Example: found at 5 gives setCurrentIndex(5); not found gives -1, which
               // isValidIndex rejects, so the index stays.
               if (playlistPosition == -1 ||
                   !AudioItem.areSame(currentPlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                  // See if we have matching item or URI
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     playlistPosition = newPlaylist.indexOf(currentItem);
                     if (playlistPosition == -1) {
                        playlistPosition = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else {
                     playlistPosition = -1;
                  }
               }
               if (newPlaylist.isValidIndex(playlistPosition)) {
                  newPlaylist.setCurrentIndex(playlistPosition);
               }
            }
            // Save current playing/paused/stopped state
            newPlaylist.playerState = audioService.getState();
         }

         // Set the new playlist
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Empty or null messages are ignored; the shared toast is created once with empty text and
    * refilled for each message.
    */
   private void showMessageToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Apply a new toolbar color.
    *  A color of -1 uses the color of the toolbar theme.
    */
   private void applyToolbarColor(int paletteColor) {
      // -1 means use the toolbar theme's text color; if no theme is found, primaryColor keeps its
      // previous value. The secondary color starts as the primary and becomes the theme's accent
      // for that primary when a theme exists. Only the primary color is applied to the controls
      // below.
      if (paletteColor == -1) {
         int mainThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (mainThemeId != 0) {
            this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, mainThemeId));
         }
      }
      else {
         this.primaryColor = paletteColor;
      }

      // Set secondary color based on background color
      secondaryColor = primaryColor;
      int mainThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (mainThemeId != 0) {
         this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, mainThemeId), this.primaryColor);
      }

      //region UI BUTTONS
      // Set play button color
      ImageView playImage = (ImageView)findViewById(R.id.play);
      // Each control is tinted only if this layout contains it, so a controls layout without some
      // of these ids still works.
      if (playImage != null) {
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Set pause button color
      ImageView pauseImage = (ImageView)findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Set track title text color
      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(primaryColor);
      }

      // Set currentTime text color
      TextView currentView = (TextView)findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(primaryColor);
      }

      // Set stop button color
      ImageView stopImage = (ImageView)findViewById(R.id.stop);
      if (stopImage != null) {
         stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      //endregion UI BUTTONS
   }

   /**
    * Sets a specific item as the ringtone, notification sound, or alarm sound.
    */
   private void startSetRingtone(int itemIndex, int ringtoneType) {
      // Make sure external storage is available
      String externalStorageState = Environment.getExternalStorageState();
      // The checks run in order: storage mounted, a playlist present, a valid index, not a live
      // stream, and not a ringtone on a device without telephony. Each failure shows a long toast.
      // Only when all pass is SetRingtoneService started with the item, its folder and the
      // RingtoneManager type.
      boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
      if (externalStorageAvailable) {
         // Make sure we have a playlist
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
            if (item != null) {
               // Check if we have an item that is a live stream - can't set ringtone in this case
               if (item.type.isLiveStream()) {
                  String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
               // Check if we have an item on a non-phone device and are trying to set the ringtone
               else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               // Execute SetRingtone service request
               else {
                  // The service replies with local broadcasts that SetRingtoneReceiver listens
                  // for.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            // Couldn't get the selected item
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      // External storage not available
      else {
         String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Finds the time view on first use; when the layout has none, the text is silently dropped.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * The index is stored in our list even if nothing plays. The item comes from the adapter, so
    * before refreshPlaylistView has set one, or while audioService is null, the call only moves
    * the index. Otherwise the player gets our list and a play intent with the index, then the UI
    * is synced, at once when bound or after the bind connects.
    */
   private void playTrack(int index) {
      // Set item index in playlist
      if (playlist != null) playlist.setCurrentIndex(index);

      // recyclerView is set in onCreate, so this expects onCreate to have run.
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         // Set player playlist to activity list
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
         startService(intent);

         // Clear track title for restart
         trackTitleView = null;

         // Bind to the service if not already bound
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         // Else - service already bound - just re-sync with it
         updatePlaybackUi();
      }
   }

   /**
    * Every title change also goes to statusText, which is saved with the instance state and
    * compared against the "no track" string by the broadcast handlers.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Only the three RingtoneManager types have names; anything else throws, so callers must pass
    * one of them.
    */
   private String getSoundTypeName(int ringtoneType) {
      int nameResId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(nameResId);
   }

   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds and sends a playlist expand request to the playlist manager.
    */
   private void expandPlaylist() {
      // Builds the expander with the folder, automatic expansion, the saved shuffle mode and
      // repeat OFF, then stores it as the manager's current playlist before starting the service,
      // so the service finds it. The EXPAND intent names the resource arrays to expand and asks
      // for a save afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and both stop
      // the animation started here.
      Intent expandIntent = new Intent("com.VeldeRel.Radio180592.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Radio180592_PlaylistManager.class);

      // Configure the expander
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio180592/radio_playlist_635337_516441_180592";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio180592_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio180592_track_files);
      expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio180592_track_titles);
      expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio180592_track_descriptions);
      expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio180592_track_types);
      expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
                            "Radio180592_playlist.json");
      expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      startRefreshAnimation();
   }

   /**
    * Shows the current playlist in the list and starts any pending auto-play.
    */
   private void refreshPlaylistView() {
      // The first call creates the adapter; later calls swap its playlist so the list keeps its
      // adapter. The scroll position saved by savePlaylistState is then restored.
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180592));
      }
      else {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Restore the list position
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
         int listIndex = pref.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Auto-play runs only once the service is known, and only if the player is stopped or paused
      // on another list, since && binds tighter than ||. Example: the player paused on our list
      // keeps its pause. While audioService is null the flags stay set so onServiceConnected can
      // act on them.
      if (playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else {
            if (!playFirstOnStart) {
               return;
            }
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
               playTrack(0);
            }
         }
         playFirstOnStart = false;
      }
   }

   /**
    * A named preference file shared by the audio screens holds the playback modes, while
    * getPreferences, private to this activity, holds the list position and player state.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * A saved preference wins; otherwise the mode comes from our list, then the player, then
    * SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPreferences();
      String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Saves the first fully visible row, with -1 when none is fully visible stored as 0, so
    * refreshPlaylistView can scroll back. The player state name and current index are stored too
    * when a playlist exists.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         // Get the first visible item index
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         // Save first item position for next time
         SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
         SharedPreferences.Editor editor;
         if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the player's list matches ours, whether it is playing, paused or stopped; the
    * callers use it to decide if the controls should reflect the player.
    */
   private boolean isCurrentPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Stops the timer and forces the view visible, so it is not left hidden mid-blink; nothing
    * happens while the time view has not been looked up.
    */
   private void stopCursorBlink() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startCursorBlink() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Puts the seek bar, if the layout has one, and the time text back to zero.
    */
   private void resetSeekPosition() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * From API 23 writing system settings needs the user's explicit grant, which
    * Settings.System.canWrite reports; below that there is no such runtime check, so it returns
    * true.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings;
      if (Build.VERSION.SDK_INT >= 23) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      else {
         canWriteSettings = true;
      }

      return canWriteSettings;
   }

   /**
    * A missing TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE marks a device
    * without a voice radio, which cannot take a ringtone here.
    */
   private boolean isPhoneDevice() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Starts the refresh animation, or remembers to start it once the menu item exists.
    */
   private void startRefreshAnimation() {
      // If the refresh item does not exist yet, the request is remembered; onCreateOptionsMenu
      // starts the animation once the item exists. The flag is saved in the instance state, so it
      // also survives recreation.
      boolean menuNotReady;

      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         menuNotReady = false;
      }
      else {
         menuNotReady = true;
      }

      startProgressWhenReady = menuNotReady;
   }

   /**
    * Stops the refresh animation.
    */
   private void stopRefreshAnimation() {
      // Collapsing needs the item, but the remembered start request is dropped in any case, so a
      // later menu creation does not restart the animation.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      // Clear the start flag whether the menu item is ready or not
      startProgressWhenReady = false;
   }

   /**
    * Acts only while the player holds our list. The title is set only when the title view cache is
    * empty, and the time shows the position or "0:00". A pending progress update is removed before
    * reposting so two update loops never run at once.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isCurrentPlaylistPlaying()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int currentSeekPosition = audioService.getPosition();
            setCurrentTimeText((currentSeekPosition != -1) ? TimeFormatter.format(currentSeekPosition) : "0:00");
            // Keep updating the time while playing
            if (audioService.isPlaying() && currentTimeView != null) {
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
         else {
            setCurrentTimeText("0:00");
         }

         // Update the button graphics based on whether the player is playing
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Save the current playlist.
    */
   private void savePlaylist() {
      // Hands our list to the manager before starting the SAVE request, so the service saves this
      // list; it replies with PLAYLIST_SAVED or ERROR.
      Intent intent = new Intent("com.VeldeRel.Radio180592.PlaylistManager.action.SAVE", null,
                                    this, Radio180592_PlaylistManager.class);
      intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180592_playlist.json");
      Radio180592_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   public void onTrackClick(int position) {
      // Negative positions, such as a click on a row no longer bound, are ignored.
      if (position < 0) return;

      // Play the clicked item
      playTrack(position);

      String eventName = getEventName();
      String activityTitle = getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Group ids encode the action and item ids carry the row position; onContextItemSelected
      // reads both back. Group 6 is track info, 1 to 3 the sound types and 4 share, each added
      // only when its flag allows it.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            // A null item still gets the other entries, but under a generic header and without the
            // track info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Add set ringtone if the device can ring
         if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         // Add share menu item
         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio180592_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static checker with the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Back from the write-settings screen: if writing is now allowed and a request is pending,
      // setItemAsSound continues it, which may still ask for storage permission. Otherwise the
      // pending request is dropped. super runs for every request code.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         // See if we can now write settings
         if (canWriteSettings()) {
            if (permissionRequestType != -1 && permissionItemIndex != -1) {
               setItemAsSound(permissionRequestType, permissionItemIndex);
            }
         }
         else {
            permissionRequestType = -1;
            permissionItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handle onClick events for audio controls.
    */
   @Override
   public void onClick(View view) {
      // Play gives the player our list and plays our current index; pause and stop send service
      // actions. Previous and next control the player only while it holds our list; otherwise they
      // move our list's index and redraw the rows without playing. Every button except play does
      // nothing while audioService is null.
      if (view != null) {
         int id = view.getId();

         //region PLAY BUTTON
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Without a playlist index 0 is sent.
               int playPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", playPosition);
               intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
               startService(intent);

               String eventName = getEventName();
               String activityTitle = getActivityTitleForAnalytics();
            }
         }
         //endregion PLAY BUTTON

         //region PAUSE BUTTON
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         //endregion PAUSE BUTTON

         //region STOP BUTTON
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         //endregion STOP BUTTON

         //region MANUAL PREV BUTTON
         else if (id == R.id.prev) {
            // Player playlist is set - make this one the previous
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            // Our playlist is set - move back in it
            else if (playlist != null) {
               // Only the selection moves; nothing is played until play is pressed or a row is
               // tapped.
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            // No playlist
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         //endregion MANUAL PREV BUTTON

         //region MANUAL NEXT BUTTON
         else if (id == R.id.next) {
            // Player playlist is set - make this one the next
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            // Our playlist is set - move forward in it
            else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            // No playlist
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         //endregion MANUAL NEXT BUTTON

         //region SHUFFLE AND REPEAT INDICATORS
         else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode and save in preferences
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Step to the next repeat mode and save in preferences
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode is
            // taken as OFF, so the first press picks ONE_TRACK.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
         //endregion SHUFFLE AND REPEAT INDICATORS
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that is
      // not a row action and goes to the superclass.
      int itemIndex = item.getItemId();
      if (itemIndex == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
         //region TRACK INFO
         case 6: {
            // Only the item is remembered here; showing the progress dialog makes onPrepareDialog
            // start the fetch for it.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemIndex);
               if (selectedItem != null) {
                  selectedItem.type.isLiveStream();
                  trackInfoItem = selectedItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
               }
            }
            break;
         }
         //endregion TRACK INFO

         //region SET AS RINGTONE/NOTIFICATION/ALARM SOUND
         case 1: {
            // Each sound kind needs write-settings first and then storage permission. Without
            // write-settings the request is parked and resumed from onActivityResult.
            if (ringtoneEnabled) {
               if (canWriteSettings()) setItemAsSound(REQUEST_ADD_RINGTONE_ACTION, itemIndex);
               else requestWriteSettingsPermission(REQUEST_ADD_RINGTONE_ACTION, itemIndex);
            }
            break;
         }

         case 2: {
            if (notificationEnabled) {
               if (canWriteSettings()) setItemAsSound(REQUEST_ADD_NOTIFICATION_ACTION, itemIndex);
               else requestWriteSettingsPermission(REQUEST_ADD_NOTIFICATION_ACTION, itemIndex);
            }
            break;
         }

         case 3: {
            if (alarmEnabled) {
               if (canWriteSettings()) setItemAsSound(REQUEST_ADD_ALARM_ACTION, itemIndex);
               else requestWriteSettingsPermission(REQUEST_ADD_ALARM_ACTION, itemIndex);
            }
            break;
         }
         //endregion SET AS RINGTONE/NOTIFICATION/ALARM SOUND

         //region SHARE
         case 4: {
            // Uses describeItem's text, falling back to a generic "listening to" line with the app
            // name, and hands it to a plain-text ACTION_SEND chooser.
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(itemIndex);
                  if (selectedItem != null) {
                     String currentText = describeItem(selectedItem);

                     // If no text, create a generic encouragement to listen to the app
                     if (currentText.length() == 0) {
                        currentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                     }

                     // Put up the share dialog
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, currentText);
                  }
                  // Else - couldn't get selected item
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               // Else - no playlist
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               // If we have an intent, start it
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         }
         //endregion SHARE

         //region Download and play
         case 11: {
            // Only downloadable items that are not live streams qualify. A play intent naming the
            // index, playlist id, manager prefix and title, plus a pending playlist-load intent,
            // is wrapped in a PendingIntent and given to the cache service with the download. Each
            // PendingIntent takes a fresh request code from NotificationIds.next(), so one never
            // replaces another.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemIndex);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  int requestCode = NotificationIds.next();
                  Playlist currentPlaylist = playlist;
                  String title = selectedItem.title;

                  // Build the play intent
                  Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemIndex);
                  playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio180592_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.VeldeRel.extra.TITLE", title);
                  }

                  // Build the playlist load intent
                  Intent loadIntent = Radio180592_PlaylistManager.createLoadIntent(this, "Radio180592_playlist.json");
                  playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingIntent != null) {
                     // When bound, the cache service is called directly; otherwise the same
                     // request goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.downloadFileI(selectedItem.uri, false, true, pendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                     }

                     String eventName = getEventName();
                     String activityTitle = getActivityTitleForAnalytics();
                  }
                  // Could not get pending intent
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         //endregion Download and play

         //region Download
         case 12: {
            // Plain download with autoplay off, again either through the bound service or a
            // DOWNLOAD intent.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemIndex);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(selectedItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         }

         case 13: {
            // Cancelling needs a bound cache service; without one the selection does nothing.
            if (playlist != null && audioCacheService != null) {
               AudioItem selectedItem = playlist.getItem(itemIndex);
               if (selectedItem != null) {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         }
         //endregion Download

         //region Play
         case 14:
         // Groups 14 and 15 both play the row through playTrack.
         case 15: {
            playTrack(itemIndex);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            break;
         }
         //endregion Play

         //region Pause
         case 16: {
            // Pausing and stopping act only when the row is the player's current track in our
            // list; other rows are ignored.
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
            break;
         }
         //endregion Pause

         //region Stop
         case 17: {
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         }
         //endregion Stop

         //region Reset
         case 18: {
            // For the player's current row the player is reset and the saved progress set to 0.
            // For any other row only the cached progress is reset, which needs a bound cache
            // service. The rows are redrawn only when something was reset.
            if (audioService != null && playlist != null) {
               boolean progressReset = false;
               // If item is playing, reset the player too
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.resetTrack();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                  }
                  progressReset = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                  progressReset = true;
               }
               // Update the UI
               if (progressReset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         //endregion Reset

         //region Delete
         case 19: {
            // Removes the cached file for the row, directly when bound or through a DELETE intent
            // otherwise.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemIndex);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(selectedItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE",
                                                      null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         }
         //endregion Delete

         default: {
            // Unknown groups go to the superclass; every handled group falls through to return
            // true.
            return super.onContextItemSelected(item);
         }
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters: the controls stub must be inflated before the buttons are looked up, and
      // recyclerView must exist before the playlist is shown. Saved state is restored before the
      // load decision, because restored track info changes the allowed playlist age.
      super.onCreate(savedInstanceState);

      // Get the local broadcast manager
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the toolbar title
      setToolbarTitle(R.string.Radio180592_activity_title);

      // Inflate the audio controls view stub
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // NO_ID leaves the inflated layout's own root id in place; if inflation yields nothing, the
      // stub is hidden.
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) stub.setVisibility(View.GONE);
      }

      // Initialize the play button
      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);

      // Initialize the pause button
      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);

      // Initialize the stop button
      if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null) stopButton.setOnClickListener(this);

      // Handle the list view
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The contents won't change layout size.
      recyclerView.setHasFixedSize(true);
      // Use a linear layout manager.
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Initialize private data
      if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

      // True when the info dialog was showing or a fetch was still pending before recreation;
      // either forces the saved playlist to load at any age.
      boolean hasTrackInfo = false;
      // Restore saved instance state
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         hasTrackInfo = showingTrackInfo;
         lastFailedUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
         if (trackInfoItem != null) {
            hasTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

         // Restore saved view data
         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         // Puts the saved title text back into the title view.
         if (statusText != null) setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
      }

      // Get auto-play track index or first track
      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         // AutoPlayTrack is a track index, -1 when absent. A launch from a notification must not
         // auto-start the first track.
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Only a fresh launch not from a notification plays the first track. Example: after a
      // rotation savedInstanceState is non-null, so this is false.
      playFirstOnStart = (savedInstanceState == null && !fromNotification);

      // When the manager is idle, an expandable list is loaded from the saved file and arrives
      // later by broadcast. Otherwise the list is built at once from the resource arrays and
      // shown.
      if (!Radio180592_PlaylistManager.isLoading(this)) {
         // Check if we can expand it ourselves
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio180592_track_types, R.array.Radio180592_track_files);
         if (playlistExpandable) {
            // 24 hours
            long maxAgeMillisecs = 24 * 60 * 60 * 1000;

            // An expandable list can be refreshed, so the options menu keeps its refresh item.
            needRefreshAction = true;

            // Load the saved playlist at any age if we are restoring track info
            if (showingTrackInfo || hasTrackInfo) maxAgeMillisecs = 0;
            loadPlaylistIfStale(maxAgeMillisecs);
         }
         // Can't expand, won't be able to refresh at any time.
         else {
            // The list cannot be expanded by the manager, so it is built here from the four
            // resource arrays with the saved shuffle mode and repeat OFF.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio180592/radio_playlist_635337_516441_180592";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio180592_track_files,
                        R.array.Radio180592_track_titles, R.array.Radio180592_track_descriptions,
                        R.array.Radio180592_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            refreshPlaylistView();
         }
      }
      else {
         // The manager is already loading: a fresh start decides expandability itself, while a
         // recreation keeps the restored flags. If it is expanding, the refresh animation is
         // resumed.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio180592_track_types, R.array.Radio180592_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio180592_PlaylistManager.isExpanding(this)) startRefreshAnimation();
      }

      // Use the music stream for the volume keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Set the ad
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // The same content ad is loaded again in onDelayedAdLoad.
      AdManager.loadContentAd(this, adLayout);

      // Get the display rotation
      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      // The display can be null, in which case displayRotation stays -1.
      Display display = windowManager.getDefaultDisplay();
      if (display != null) displayRotation = display.getRotation();

      // Set default primary and secondary colors
      applyToolbarColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
      // onSaveInstanceState can reach it, and both OK and cancel clear showingTrackInfo.
      // Cancelling the progress dialog cancels the fetch task and removes the dialog, so the next
      // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Create the track info view
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Build the dialog
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton) {
                                  showingTrackInfo = false;
                               }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                               }
                            }).create();
            break;

         case DIALOG_GETTING_TRACK_INFO_PROGRESS:
            // Create the track info "in progress" dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Attempt to stop the task if it is running
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                  }
               }
            });
            dialog = progressDialog;
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share action is pinned to the bar or removed. The refresh item is kept only when the
      // list can be refreshed, and a refresh animation requested before the menu existed starts
      // now.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // Position and show the share icon
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Keep the refresh action if we can refresh
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      // Can't refresh
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Set up the ad
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
   }

   @Override
   protected void onDestroy() {
      // Release the track info task
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      // Destroy private data
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      String message;

      // Refresh saves the scroll position before re-expanding, so the list returns to it. Share
      // prefers the player's now-playing text, ignoring the "no track" string, plus a shareable
      // stream URL; then our selected item; then a generic line with the app name. The shuffle
      // cases leave handled false, so the superclass also sees them.
      switch (item.getItemId()) {
         case R.id.refresh:
            // Save view state
            savePlaylistState();
            // Re-expand the playlist
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.goto_current_track:
            message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.share:
            String currentText = "";
            if (audioService != null && audioService.hasTrack()) {
               // Get the track name
               String trackName = audioService.getNowPlayingText();
               // Example: now playing "Tune" on a shareable stream gives the "listening to" text
               // for "Tune", followed by a space and the stream URI.
               if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                  currentText = getString(R.string.listening_to, trackName);
               }
               // If radio stream, add the URL
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUrl()) {
                  if (currentText.length() > 0) currentText += " ";
                  currentText += currentItem.uri;
               }
            }
            // Else - we have a selected item
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem selectedItem = playlist.getCurrentItem();
               currentText = describeItem(selectedItem);
            }

            // If no text, create a generic encouragement to listen to the app
            if (currentText.length() == 0) {
               currentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            // Put up the share dialog
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
            startActivity(shareIntent);
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            // Set player shuffle mode
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            // Set player shuffle mode
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         // Repeat changes apply only when a playlist exists; otherwise the superclass gets the
         // item.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
      }

      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Save list position and current item
      savePlaylistState();

      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Fills the info dialog from the trackInfo fields only while showingTrackInfo is true. Each
      // optional section hides its heading, divider and text when its value is empty, and a
      // missing title falls back to the "no title" string.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            // Set the title
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
            }

            // Set the artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistText != null) artistText.setVisibility(View.GONE);
            }

            // Set the album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumText != null) albumText.setVisibility(View.GONE);
            }

            // Set the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearText != null) yearText.setVisibility(View.GONE);
            }

            // Set the shoutcast info
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            // Set the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Scroll to proper position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll runs after the dialog is laid out; a scroll before
                     // layout would be lost.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
         }
      }
      // TrackInfo in progress
      else if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS) {
         // The final local copy is captured by the callbacks, so they still see the item after the
         // field is cleared.
         final AudioItem trackInfoItem = this.trackInfoItem;
         if (trackInfoItem != null) {
            // Live streams - read the stream metadata
            if (trackInfoItem.type.isLiveStream()) {
               // Get track info only if it did not fail for this URL before
               if (isNewUrl(trackInfoItem.uri)) {
                  this.trackInfoItem = trackInfoItem;

                  LiveStreamInfoTask.DownloadListener callbacks = new LiveStreamInfoTask.DownloadListener() {
                     @Override
                     public void onDownloaded(StreamInfo info) {
                        showTrackInfo(trackInfoItem, info);
                     }

                     @Override
                     public void onError(String html, int code) {
                        // Remember the URL so we don't try it again
                        lastFailedUrl = trackInfoItem.uri;
                        // The error path passes StreamInfo.empty(), so showTrackInfo shows only
                        // the item's own title and description.
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                     }
                  };

                  LiveStreamInfoTask task = new LiveStreamInfoTask(callbacks);
                  trackInfoTask = task;
                  task.execute(trackInfoItem.uri);
                  return;
               }
               showTrackInfo(trackInfoItem, StreamInfo.empty());
               return;
            }

            // Else - not a stream - get asset/remote info
            this.trackInfoItem = trackInfoItem;

            TrackInfoCallback callbacks = new TrackInfoCallback() {
               @Override
               public void onTrackInfo(TrackInfo info) {
                  // A null result gives a null title, which falls back to the item title, and
                  // empty artist, album and year. Example: info.title "" also falls back to the
                  // item title.
                  final String title = info != null ? info.title : null, artist = info != null ? info.artist : "",
                        album = info != null ? info.album : "", year = info != null ? info.year : "";
                  // Posted so the dialog work happens on the main thread, whatever thread delivers
                  // the result.
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           trackInfoTask = null;
                           Radio180592.this.trackInfoItem = null;
                           removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                           trackInfoTitle = (title != null && title.length() > 0) ? title : trackInfoItem.title;
                           trackInfoArtist = artist;
                           trackInfoAlbum = album;
                           trackInfoYear = year;
                           trackInfoShoutcast = "";
                           trackInfoDescription = trackInfoItem.description;
                           trackInfoScrollY = 0;
                           // Start the track info dialog
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
            };

            // Get local asset info if item is a resource
            if (trackInfoItem.isAsset()) {
               // Asset items are read from the APK's assets through a file descriptor, with the
               // playlist folder prefixed. Example: folder "music" and uri "a.mp3" open
               // "music/a.mp3"; an empty folder opens "a.mp3".
               AssetInfoTask task = new AssetInfoTask(callbacks);
               trackInfoTask = task;

               try {
                  String assetName = trackInfoItem.uri;
                  String folder = playlist.folder;
                  if (folder != null && !"".equals(folder)) {
                     assetName = folder + "/" + assetName;
                  }
                  AssetFileDescriptor fd = getAssets().openFd(assetName);
                  task.execute(fd);
               }
               catch (IOException e) {
                  // If the asset cannot be opened, the dialog still shows what the item itself
                  // knows: its title and description.
                  e.printStackTrace();
                  trackInfoTask = null;
                  this.trackInfoItem = null;
                  // Show what the item itself knows
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                           trackInfoTitle = trackInfoItem.title;
                           trackInfoArtist = "";
                           trackInfoAlbum = "";
                           trackInfoYear = "";
                           trackInfoShoutcast = "";
                           trackInfoDescription = trackInfoItem.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
               return;
            }

            // Get remote file info if audio item is a URL
            RemoteInfoTask task = new RemoteInfoTask(callbacks);
            trackInfoTask = task;
            task.execute(trackInfoItem.uri);
            return;
         }

         // No track info item - just close the progress dialog
         if (handler != null) {
            // Without an item there is nothing to fetch, so the progress dialog is just closed.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      // Request codes 1 to 3 come from setItemAsSound. An interrupted request gives empty results,
      // which count as denied. On a grant the sound is set for the index kept in
      // permissionItemIndex.
      switch (requestCode) {
         case REQUEST_ADD_RINGTONE_ACTION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_ADD_NOTIFICATION_ACTION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_ADD_ALARM_ACTION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Always clear permission request type
      permissionRequestType = -1;
      permissionItemIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Check if we are restarting to expand a playlist
      if (playlistExpandable) {
         AdManager.refresh();

         // Check if we are expanded, saved, or neither
         PlaylistStatus playlistStatus = Radio180592_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            long maxAge = 86400000;                                               // 24 hours in milliseconds
            loadPlaylistIfStale(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Flags that a configuration change is retaining the instance; onPause clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // The item is saved only while its fetch is pending, and the scroll offset is read from the
      // live view only while the info dialog shows, so a rotation restores the exact dialog.
      AudioItem trackInfoItem = this.trackInfoItem;
      if (trackInfoItem != null) {
         savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
      }
      savedInstanceState.putString(STATE_LAST_BAD_HTML, lastFailedUrl);
      savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
      savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
      savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      // Save view state
      savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
   }

   @Override
   protected void onStart() {
      // Binds the player with a START intent, unless a bind is already live or pending. For the
      // cache service the flag takes bindService's return value, which is true once the bind
      // request is accepted, before the connection arrives. Receivers are registered afterwards,
      // and the controls are synced with any service reference kept from earlier.
      super.onStart();

      // Get the playback source
      playerType = PodcastPreferences.getPlaybackSource(this);

      // Bind to the player service if not already bound
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound) {
         cacheServiceBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
                     cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Make sure we have a valid audio service receiver
      if (audioServiceReceiver == null) {
         // Create an intent filter for audio service local broadcasts
         IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
         filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
         filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
         filter.addAction("com.VeldeRel.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create the receiver for audio service broadcasts
         audioServiceReceiver = new AudioServiceReceiver();

         // Register for local audio service broadcasts
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Make sure we have a valid set ringtone receiver
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         // Register for local set ringtone broadcasts
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Make sure we have a valid playlist manager receiver
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.VeldeRel.Radio180592.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create the receiver for playlist manager broadcasts
         playlistManagerReceiver = new PlaylistManagerReceiver();

         // Register for local playlist manager broadcasts
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Update play/pause icons to match playing state
      updatePlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Save current playlist if it can get lost
      if (playlistExpandable && !Radio180592_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // Cancel the sync task if it is running
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from the player service if not already unbound
      if (serviceBound || serviceBinding) {
         // A bind that is still pending is also unbound, which cancels the connection before it
         // arrives.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }

      // Unregister for audio service messages if registered
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // Unregister for set ringtone service messages if registered
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      // Unregister for playlist manager service messages if registered
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Stops the one-second progress loop from either view it may be posted on.
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressUpdater);
      }
      if (seekBar != null) {
         seekBar.removeCallbacks(progressUpdater);
      }

      // Drop the views so they are looked up again
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
      // -1 means no title color, leaving the controls background unchanged; the body color goes to
      // applyToolbarColor, where -1 selects the theme color.
      if (titleColor != -1) {
         toolbarColor = titleColor;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColor(bodyColor);
   }

   @Override
   protected void onUserLeaveHint() {
      // Nothing to do.
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Handles SetRingtoneService broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      /**
       * Receives the RINGTONE_SET and ERROR actions registered in onStart; neither changes the
       * screen.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // The results are not shown
         if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.VeldeRel.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles PlaylistManager broadcasts.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         //region PLAYLIST_LOADED
         if ("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // alignWithCurrent is computed against our old list before it is replaced, so it is
            // true when the player had no list or held ours. Example: player list null gives true,
            // and the player then receives the loaded list.
            boolean alignWithCurrent = false;
            if (audioService != null) {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist == null) {
                  alignWithCurrent = true;
               }
               else {
                  alignWithCurrent = currentPlaylist.matches(playlist);
               }
            }

            // A loaded list always starts with repeat OFF and the saved shuffle mode, then is
            // synced with the player, shown, and saved back through the manager.
            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Radio180592_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = newRepeatMode;
               playlist.shuffleMode = newShuffleMode;
               syncPlayerPlaylist(playlist);

               refreshPlaylistView();
               savePlaylist();

               // Make it the player's playlist if we need to
               if (alignWithCurrent) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Update the play/pause buttons state.
               updatePlaybackUi();

               // If paused, make sure the time is blinking.
               if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startCursorBlink();
               }
            }
            return;
         }
         //endregion PLAYLIST_LOADED

         //region PLAYLIST_NOT_LOADED
         if ("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist - need to expand from resources
            expandPlaylist();
            return;
         }
         //endregion PLAYLIST_NOT_LOADED

         //region PLAYLIST_EXPANDED
         if ("com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as after a load, without saving here, since the expand request already
            // asked the manager to save; the refresh animation stops whether or not a list
            // arrived.
            boolean alignWithCurrent = false;
            if (audioService != null) {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist == null) {
                  alignWithCurrent = true;
               }
               else {
                  alignWithCurrent = currentPlaylist.matches(playlist);
               }
            }

            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

            Playlist expandedPlaylist = Radio180592_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = newRepeatMode;
               playlist.shuffleMode = newShuffleMode;
               syncPlayerPlaylist(playlist);

               refreshPlaylistView();

               // Make it the player's playlist if we need to
               if (alignWithCurrent) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshAnimation();
            return;
         }
         //endregion PLAYLIST_EXPANDED

         //region ERROR
         if (!"com.VeldeRel.Radio180592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
             && "com.VeldeRel.Radio180592.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error needs action, stopping the animation. valueOf throws if the
            // status text is not a PlaylistStatus name.
            String statusName = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     // Nothing to do
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
         //endregion ERROR
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Nothing to do for now
      }
   }

   /**
    * Handles AudioService (local) broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Every broadcast is ignored while the player's list is not ours, so another list's
         // playback never changes these controls.
         String action = intent.getAction();

         // Only update the display if the player has our playlist
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         //region STATE_CHANGED
         if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.VeldeRel.extra.STATE");
            intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
            // Preparing shows the title and pause button and zeroes the time; Stopped resets the
            // time and clears the title unless it shows "no track"; Playing resyncs and restarts
            // the progress loop; Paused blinks the time. The rows are redrawn after every state
            // change.
            switch (AudioService.PlaybackState.valueOf(stateText)) {
               case Preparing:
                  if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);

                  // Make sure the time is not blinking
                  stopCursorBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  // Reset the displays
                  resetSeekPosition();

                  updatePlayPauseButtons(false);

                  // Make sure the time is not blinking
                  stopCursorBlink();

                  // Clear the text view unless it shows the "no track" text
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);

                  // Make sure the time is not blinking
                  stopCursorBlink();
                  break;

               case Paused:
                  // When paused, make sure the time is blinking
                  updatePlayPauseButtons(false);
                  startCursorBlink();
                  break;

               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         //endregion STATE_CHANGED

         //region POSITION_CHANGED
         else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
            // Set the progress position and show the current track position
            if (seekBar != null) {
               // The position extra defaults to 0, so a broadcast without it shows "0:00".
               int newSeekPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
               seekBar.setProgress(newSeekPosition);

               String progressStr = TimeFormatter.format(newSeekPosition);
               setCurrentTimeText(progressStr);
            }
            // Else - no seek bar
            else {
               int newSeekPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
               String progressStr = TimeFormatter.format(newSeekPosition);
               setCurrentTimeText(progressStr);
            }
         }
         //endregion POSITION_CHANGED

         //region NOW_PLAYING_TEXT_CHANGED
         else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String updatedTitle = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
            // An empty text shows the "no track" string. Example: the player is stopped and the
            // title shows "Tune", so the new text is replaced by "", clearing the title.
            if (updatedTitle == null || updatedTitle.length() == 0) {
               updatedTitle = getString(R.string.no_track);
            }
            // Clear the text if we are stopped and it does not show the "no track" text
            else if (audioService != null) {
               if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                  updatedTitle = "";
               }
            }
            setTrackTitle(updatedTitle);
         }
         //endregion NOW_PLAYING_TEXT_CHANGED

         //region ERROR
         else if (!"com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)
                  && "com.VeldeRel.broadcast.ERROR".equals(action)) {
            // An error message replaces the title; TRACK_CHANGED falls through and does nothing.
            String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
         //endregion ERROR
      }
   }

   /**
    * Brings the cache state of the playlist items in line with the cached files and the player.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      /**
       * audioActivity must be set before execute, since doInBackground reads the activity's
       * playlist and services off the main thread. The loop checks isCancelled on each item, so
       * the cancel in onStop stops it between items, and the result tells onPostExecute whether
       * rows need redrawing.
       */
      Radio180592 audioActivity;

      @Override
      protected Boolean doInBackground(Void[] paramArray) {
         Playlist currentPlaylist = audioActivity.playlist;
         boolean uiDirty = false;
         if (currentPlaylist != null && audioActivity.audioCacheService != null) {
            boolean allowCache = NetworkPolicy.isStorageAvailable();
            boolean allowDownload = NetworkPolicy.isDownloadAllowed();

            if (audioActivity.audioService != null) {
               boolean isCurrentlyPlaying = audioActivity.playlist.matches(audioActivity.audioService.getPlaylist());
               AudioItem currentItem = (isCurrentlyPlaying) ?
                                       audioActivity.audioService.getCurrentItem() : AudioItem.empty();
               int count = audioActivity.playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = audioActivity.playlist.getItem(index);
                  if (item != null) {
                     String itemUrl = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (audioActivity.audioCacheService.isDownloaded(itemUrl)) {
                        CacheItem cacheItem = audioActivity.audioCacheService.getItem(itemUrl);
                        // For downloaded items: a set overwrite flag is cleared when caching is
                        // off or the file is gone. A DOWNLOADED item with its file present gets
                        // the flag; without the file it drops back to NONE.
                        if (cacheItem.overwrite) {
                           // Clear the flag if the file is gone
                           if (!(allowCache && audioActivity.cacheFileExists(cacheItem.fileName))) {
                              audioActivity.audioCacheService.setItemOverwrite(itemUrl, false);
                              uiDirty = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (allowCache && audioActivity.cacheFileExists(cacheItem.fileName)) {
                              audioActivity.audioCacheService.setItemOverwrite(itemUrl, true);
                           }
                           else {
                              audioActivity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                           }
                           uiDirty = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads start when downloading is allowed and the item is
                        // downloadable and not a live stream. A row still marked playing or
                        // streaming that the player is not on is set to STOPPED.
                        if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              audioActivity.audioCacheService.download(item.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                 && (!isCurrentlyPlaying || !isCurrentItem)) {
                           audioActivity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                           uiDirty = true;
                        }
                     }

                     // Mirror the player state on the current item
                     if (isCurrentlyPlaying && isCurrentItem) {
                        // The player's current item mirrors its state: playing becomes STREAMING
                        // or PLAYING, paused becomes PAUSED, and any other state leaves the item
                        // unchanged without marking the UI dirty.
                        CacheItem.CacheState newState;
                        if (audioActivity.audioService.isPlaying()) {
                           if (audioActivity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!audioActivity.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        audioActivity.audioCacheService.setItemStatus(itemUrl, newState);
                        uiDirty = true;
                     }
                  }
               }
            }
            // Else - service is not running yet
            else {
               // Without a player only the overwrite and DOWNLOADED checks run; playback states
               // are not touched and queued downloads are not started.
               int count = audioActivity.playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = audioActivity.playlist.getItem(index);
                  if (item != null) {
                     String itemUrl = item.uri;
                     if (audioActivity.audioCacheService.isDownloaded(itemUrl)) {
                        CacheItem cacheItem = audioActivity.audioCacheService.getItem(itemUrl);
                        if (cacheItem.overwrite) {
                           if (allowCache && audioActivity.cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           audioActivity.audioCacheService.setItemOverwrite(itemUrl, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (allowCache && audioActivity.cacheFileExists(cacheItem.fileName)) {
                              audioActivity.audioCacheService.setItemOverwrite(itemUrl, true);
                           }
                           else {
                              audioActivity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                           }
                        }
                        uiDirty = true;
                     }
                  }
               }
            }
         }

         return uiDirty;
      }

      @Override
      protected void onCancelled() {
         // Nothing to do for now.
      }

      // Refreshes the list if anything changed
      @Override
      protected void onPostExecute(Boolean result) {
         // Redraws the rows only when the task finished uncancelled, changed something, and the
         // list view still exists.
         if (!isCancelled() && result && audioActivity.recyclerView != null) {
            RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}

/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, manages downloads through a bound AudioCacheService, and shows a track info dialog
 * filled from local, remote or live stream metadata. onCreate builds the views and either builds
 * the playlist straight from resource arrays or asks Radio180594_PlaylistManager to load or expand
 * it; the manager answers with local broadcasts that PlaylistManagerReceiver handles by swapping
 * in the new list and handing it to the service. onStart binds both services and registers three
 * local receivers, and onStop undoes each of these. Playback commands are sent as startService
 * intents built from the service's action getters. The activity, the receivers and the service
 * connections share the playlist, audioService, cacheService and the track info fields, and those
 * fields are saved and restored across recreation.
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
 * Serves as the click listener for the transport buttons, and as both listeners that
 * refreshPlaylistView hands to AudioListAdapter by passing this three times, so row clicks and row
 * context menus come back to onTrackClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio180594 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Stays -1 until onCreate replaces it with the app name resource id; the share paths use it to
   * build fallback text when no track text can be built.
   */
  int stationId = -1;

  // Request Types
  private static final int REQUEST_RINGTONE      = 1;
  /**
   * These request types are also the request codes passed to ActivityCompat.requestPermissions, so
   * onRequestPermissionsResult can switch on the same constants to learn which sound type the user
   * asked for.
   */
  private static final int REQUEST_NOTIFICATIONS = 2;
  private static final int REQUEST_ALARM         = 3;

  // Dialogs
  private static final int DIALOG_TRACK_INFO      = 2;
  /**
   * Dialog ids for the managed dialog calls: DIALOG_TRACK_INFO displays the collected fields, and
   * showing PROGRESS_TRACK_INFO is what starts a metadata fetch, because onPrepareDialog launches
   * the task for that id.
   */
  private static final int PROGRESS_TRACK_INFO    = 3;

  private static boolean enabled = true;

  /**
   * Remembers a ringtone, notification or alarm request while permission dialogs or the system
   * settings screen are open, because those results come back asynchronously; -1 in either field
   * means nothing is pending, and every success, denial or cancel path resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Re-read from preferences on each onStart, so a change made elsewhere takes effect the next
   * time the screen becomes visible.
   */
  private PlaybackSource playbackSource = PlaybackSource.STREAM;

  /**
   * The list shown by the adapter; it may be null until the resources are built or a playlist
   * manager broadcast arrives, which is why most handlers check it first.
   */
  private Playlist playlist;

  /**
   * Set only for a fresh launch that did not come from a notification; cleared once a play attempt
   * is made so the first track is not restarted later.
   */
  private boolean autoPlayOnStart;      // Auto-play first track in list when activity starts.
  /**
   * Read from the AutoPlayTrack intent extra and consumed once, either in onServiceConnected or in
   * refreshPlaylistView, which then reset it to -1.
   */
  private int autoPlayTrack = -1;       // Index of item to auto-play.


  // Show Info variables.
  boolean showingTrackInfo;
  /**
   * The track info strings feed onPrepareDialog's sections; they are written to the bundle in
   * onSaveInstanceState and read back in onCreate so an open info dialog can show the same text
   * after a configuration change.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a metadata fetch is in flight; it is saved as a parcelable so that after
   * recreation onCreate knows info was pending and asks the playlist manager for a fresh load.
   */
  AudioItem pendingItem;
  /**
   * Holds whichever info task is running so the progress dialog's cancel listener and onDestroy
   * can cancel it.
   */
  TrackInfoTask infoTask;
  int trackInfoScrollY;
  /**
   * Holds the URI of a live stream whose last metadata fetch failed, so isNewHtml can skip
   * fetching it again; volatile because the stream info task callbacks write it and the UI thread
   * reads it.
   */
  volatile String lastBadHtml;
  private View trackInfoView;

  /**
   * Both colors are overwritten by applyThemeColor in onCreate and again when the toolbar swatch
   * is ready.
   */
  private int themeColor = -536870913;
  private int themeAccentColor = -536870913;
  private int toolbarColor;
  /**
   * Mirrors the text last given to setTrackTitle, including while the view is absent; it is saved
   * across recreation and compared with the no_track string when playback stops.
   */
  private String statusText;


  /**
   * audioServiceBound becomes true only when the connection callback arrives, while bindRequested
   * marks that bindService was already called; onStop unbinds if either is set, so a bind still in
   * progress is released too.
   */
  private boolean audioServiceBound = false;
  private AudioService audioService;
  /**
   * Each receiver field is non-null exactly while it is registered with localBroadcastManager;
   * onStart registers only when null and onStop unregisters and nulls it.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Set when the cache connection arrives; when it is null the download actions fall back to
   * starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private ActiveTask loadTask;
  /**
   * Cancelled and cleared in onStop so a running cache reconciliation does not outlive the visible
   * screen.
   */
  private CacheSyncTask cacheTask;
  /**
   * Holds the return value of bindService, so a failed bind is never unbound in onStop.
   */
  private boolean cacheBound;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * whether the material parent is reachable.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();


  /**
   * A single Toast is reused by showToast so repeated shuffle or repeat taps replace the message
   * instead of queueing several toasts.
   */
  private Toast toast = null;


  // Boolean values that allow or disallow context menu options to be shown.
  // The ringtone options will only be shown if the device has phone support.
  private boolean canSetRingtone = false;
  /**
   * These flags decide which context menu rows onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them; the ringtone row additionally requires hasPhoneSupport at
   * menu time.
   */
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;

  // Whether or not to show a share action on the toolbar.
  private boolean showShareAction = true;


  /**
   * Prevents a second bindService call from onStart while the first bind is still waiting for its
   * connection callback.
   */
  private boolean bindRequested = false;

  // Used by the blinking time text indicating playback pause state.
  private boolean timeVisible = false;
  /**
   * Each tick flips timeVisible and shows or hides the current time, so the text blinks while
   * playback is paused; the timer is started on the Paused state and stopped on Playing,
   * Preparing, Stopped and in onStop, each of which also forces the time visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Created on the thread that constructs the activity, so runnables posted from task callbacks
   * run on the UI thread, where dialogs may be shown and removed.
   */
  private final Handler handler = new Handler();

  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh progress must be shown before the options menu exists;
   * onCreateOptionsMenu then replays updateRefreshAction once refreshMenuItem is available.
   */
  private boolean progressPending;       // Whether or not the refresh action button needs to show a progress circle.
  private boolean needRefreshAction;     // Whether or not a playlist refresh action needs to be displayed.
  /**
   * Decides whether the list comes from the playlist manager, which loads, expands and saves it,
   * or is built directly from resource arrays.
   */
  private boolean playlistExpandable;    // Whether or not the playlist itself is expandable.


  /**
   * The control views are looked up lazily and may be null when the layout lacks them; onStop
   * nulls trackTitleView and seekBar so they are looked up again next time.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Set when onRetainCustomNonConfigurationInstance runs and cleared in onPause.
   */
  private boolean retainingConfig;  // True if an onRetainCustomNonConfigurationInstance call is pending.

  /**
   * Records the display rotation at creation; it stays -1 when no display is available.
   */
  private int displayRotation = -1;

  /**
   * Order matters here: the controls are inflated and wired first, saved state is restored next,
   * the launch intent is read after that, and only then is the playlist built or requested,
   * because the max age chosen for loading depends on the restored track info flags.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio180594_activity_title);

    // Inflate the music controls layout for this activity.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
    // instead of replacing it with the stub's.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);

      stub.setInflatedId(ViewStub.NO_ID);

      // Hide the stub if nothing was inflated.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if not already cached and wired only if present, so layouts
    // that omit a button still work.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows have a fixed size, so the RecyclerView can skip remeasuring itself when the adapter's
    // content changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only replaced while it still holds the -1 sentinel.
    if (stationId == -1)
      stationId = AppInfo.getAppNameResId(this);

    // True when the info dialog was open or a fetch was pending before recreation; either one
    // forces a zero max age below.
    boolean pendingInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        pendingInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      // Puts the saved status text back into the title view right away instead of waiting for the
      // service connection.
      if (statusText != null)
        setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // If an intent was used to open this activity, extract the following parameters.
    Intent intent = getIntent();
    // Launches from a notification tap count as resumes, so they must not trigger auto-play of the
    // first track.
    boolean fromNotification = false;
    if (intent != null) {
      // Check for an auto-play track index.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      // Whether or not the intent was sent by the user clicking on a notification.
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // For example, a rotation passes a non-null bundle and a notification tap sets
    // fromNotification, and either one makes this false, so only a fresh launch auto-plays track
    // 0.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;

    // When the manager is already loading or expanding for an earlier instance, no new request is
    // sent; that request's result arrives later through PlaylistManagerReceiver.
    if (!Radio180594_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio180594_track_types, R.array.Radio180594_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Max age has to be zero if we're showing track info or if
        // we're trying to show track info after re-configuration.
        long maxAge = showingTrackInfo || pendingInfo ? 0 : 24*60*60*1000;  // 24 hours in milliseconds

        // The usual max age is 24*60*60*1000 = 86,400,000 ms; the answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call
        // expandPlaylist.
        loadPlaylist(maxAge);
      } else {
        // Build the playlist directly from the resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The folder must match the one used by expandPlaylist, because asset track info paths are
        // built from playlist.folder plus the item URI.
        expander.folder = "Radio180594/radio_playlist_635337_516441_180594";

        Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio180594_track_files,
            R.array.Radio180594_track_titles, R.array.Radio180594_track_descriptions, R.array.Radio180594_track_types);
        filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode comes from preferences first, so the user's last choice survives
        // rebuilding the list.
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = Playlist.RepeatMode.OFF;
        filled.ownerClassName = getClass().getName();
        playlist = filled.build();

        // Creates the adapter on first use and may auto-play if the audio service is already
        // connected.
        refreshPlaylistView();
      }
    } else {
      // On the first creation the flags are computed from the resource arrays; after recreation
      // they keep the values restored from the bundle.
      if (savedInstanceState == null)  // First time creating activity
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio180594_track_types, R.array.Radio180594_track_files);

      // Shows the refresh progress again while an expansion started earlier is still running.
      if (Radio180594_PlaylistManager.isExpanding(this))
        updateRefreshAction();
    }

    // This activity needs to have the correct audio stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // getDefaultDisplay may return null, and then the rotation keeps its -1 sentinel.
    if (display != null)
      displayRotation = display.getRotation();

    // -1 asks applyThemeColor to derive the color from the toolbar theme, because no toolbar
    // swatch is available yet.
    applyThemeColor(-1);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case 50 :
        if (canWriteSettings()) {
          // When access was granted, the stored request continues through setSoundWithPermission,
          // which may still have to ask for storage permission.
          if (pendingRequestType != -1 && pendingTrackIndex != -1)
            setSoundWithPermission(pendingRequestType, pendingTrackIndex);
        } else {
          // When access was refused, the pending request is dropped so a later permission result
          // cannot act on it.
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Handles view click events.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Hands the playlist to the service before sending the play intent, so the service plays the
      // same list this screen shows; with no playlist it asks for track 0.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());

          // Start playing the currently selected track.
          intent.putExtra("com.VeldeRel.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);

          startService(intent);

          Radio180594.getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Pause audio playback.
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          // Stop audio playback.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When another list is playing, or nothing is, previous only moves the selection in this
        // list and redraws the rows without starting playback.
        if (isPlaylistPlaying()) {
          // If the playlist is currently playing, go to the previous track.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Otherwise select the previous track in the list, but don't play the track just yet.
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        // Same rule as previous: the service is told to skip only when it is playing this list;
        // otherwise only the selection moves.
        if (isPlaylistPlaying()) {
          // If the playlist is currently playing, go to the next track.
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Otherwise select the next track in the list, but don't play the track just yet.
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes, starting from the stored preference rather than
        // the list's own field.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist counts as OFF, so
        // the first tap always selects ONE_TRACK.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF :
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
    }
  }


  /**
   * Builds share text from an item's tags: for example title "Song", artist "A", empty album and
   * year "1999" give "Song (A, 1999)", followed by a space and the URI when hasShareableUrl is
   * true. Without a title only the URI is used; when nothing is available it returns "" so callers
   * fall back to the app name, otherwise the text is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";

    if (audioItem != null) {
      String audioTitle = audioItem.title;

      if (audioTitle != null && audioTitle.length() > 0) {
        String audioArtist = audioItem.artist;
        String audioAlbum = audioItem.album;
        String audioYear = audioItem.year;

        boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
        boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
        boolean hasYear = audioYear != null && audioYear.length() > 0;

        String titleInfo = audioTitle;
        if (hasArtist || hasAlbum || hasYear) {
          titleInfo = titleInfo + " (";

          if (hasArtist) {
            titleInfo = titleInfo + audioArtist;
            if (hasAlbum)
              titleInfo = titleInfo + ", " + audioAlbum;
            if (hasYear)
              titleInfo = titleInfo + ", " + audioYear;
          } else if (hasAlbum) {
            titleInfo = titleInfo + audioAlbum;
            if (hasYear)
              titleInfo = titleInfo + ", " + audioYear;
          } else if (hasYear) {
            titleInfo = titleInfo + audioYear;
          }

          titleInfo = titleInfo + ")";
        }

        nowPlayingText = titleInfo;

        if (audioItem.hasShareableUrl()) {
          if (nowPlayingText.length() > 0)
            nowPlayingText = nowPlayingText + " ";
          nowPlayingText = nowPlayingText + audioItem.uri;
        }
      } else {
        String filename = audioItem.uri;
        if (filename != null && filename.length() > 0)
          nowPlayingText = audioItem.uri;
      }
    }

    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  /**
   * Stores the request before anything else because the permission dialogs and results are
   * asynchronous and later read pendingRequestType and pendingTrackIndex. Without storage
   * permission it either shows a rationale dialog first or requests directly; with permission it
   * starts the ringtone service at once and clears the pending request.
   */
  private void setSoundWithPermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is pendingRequestType, so onRequestPermissionsResult
                    // receives the sound type that was asked for.
                    ActivityCompat.requestPermissions(Radio180594.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining the rationale discards the pending request, so nothing is set.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // Maps each request type to its RingtoneManager type; an unknown request type starts nothing
      // but is still cleared below.
      switch (requestType) {
        case REQUEST_RINGTONE :
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATIONS :
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM :
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }


  /**
   * The Activity creates each managed dialog once and reuses it until removeDialog, so per-show
   * content is filled in onPrepareDialog; the info dialog's view is kept in trackInfoView for that
   * purpose.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag on OK and on cancel keeps a dismissed dialog from being
                // reopened after recreation, because showingTrackInfo is saved in the bundle.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case PROGRESS_TRACK_INFO:
        // An indeterminate dialog, because the info tasks report no progress.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running task and drops the pending item;
            // removeDialog discards the dialog so the next showDialog creates a fresh one and
            // onPrepareDialog starts a new fetch.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(PROGRESS_TRACK_INFO);
            }
          }
        });

        dialog = pd;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * The share item is shown on the toolbar only when showShareAction is set, and the refresh item
   * is kept only when needRefreshAction is set, so its reference is saved and a pending progress
   * request is replayed on it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Get share item from menu.
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    // Save reference to refresh menu item if a refresh action is needed.
    if (needRefreshAction) {
      // Get refresh item from menu.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending)
        updateRefreshAction();
    } else {
      // With no refresh action the reference is cleared, which makes updateRefreshAction defer its
      // work through progressPending.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Reloads the content ad into the same container that onCreate used.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info task and drops the pending item and the service reference before the
   * activity goes away, so no dialog work is started on a destroyed instance.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }


  /**
   * Items not marked handled fall through to the superclass; the repeat items count as handled
   * only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled = false;

    // Check for ActionBar items.
    switch (item.getItemId()) {
      case R.id.stop :
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;

      case R.id.shuffle_mode_on :
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_off :
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off :
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single :
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all :
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track :
        // Only shows the no_current_track message; no scrolling is done.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh :
        // Saves the scroll position and player state first, because expansion replaces the list
        // and refreshPlaylistView later scrolls back to the saved position.
        savePlaybackState();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      // Prefers the service's now-playing text unless it is the no_track string, then appends a
      // shareable URI from the service's current item. Without a service track it builds the text
      // from this list's current item, and if everything is empty it falls back to listening_to
      // with the app name.
      case R.id.share :
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
          String playingFilename = audioService.getNowPlayingText();
          if (playingFilename != null && playingFilename.length() > 0 && !playingFilename.equals(getString(R.string.no_track)))
            nowPlayingText = getString(R.string.listening_to, playingFilename);

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUrl()) {
            if (nowPlayingText.length() > 0)
              nowPlayingText = nowPlayingText + ' ';
            nowPlayingText = nowPlayingText + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(audioItem);
        }

        if (nowPlayingText.length() == 0)
          nowPlayingText =  getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

        // A plain text ACTION_SEND intent, started without a chooser, carrying the built text as
        // EXTRA_TEXT.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide what to do with it.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;

      default :
        break;
    }

    if (!handled)
      handled = super.onOptionsItemSelected(item);

    return handled;
  }

  /**
   * Persists the list position, player state and current track every time the screen loses focus.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    retainingConfig = false;
  }

  /**
   * Runs on every showDialog. For the info dialog each of the artist, album, year, metadata and
   * description sections is hidden, heading and divider included, when its text is null or empty.
   * For the progress dialog it starts the metadata fetch that matches the pending item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO :
        if (showingTrackInfo && trackInfoView != null) {
          // Set the title text.
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An item with no title gets the track_has_no_title string instead of a blank heading.
            if (trackInfoTitle == null || trackInfoTitle.length() == 0)
              titleText.setText(getString(R.string.track_has_no_title));
            else
              titleText.setText(trackInfoTitle);
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (divider != null)
              divider.setVisibility(View.GONE);
            if (infoText != null)
              infoText.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (divider != null)
              divider.setVisibility(View.VISIBLE);
            if (infoText != null) {
              infoText.setText(trackInfoArtist);
              infoText.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (divider != null)
              divider.setVisibility(View.GONE);
            if (infoText != null)
              infoText.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (divider != null)
              divider.setVisibility(View.VISIBLE);
            if (infoText != null) {
              infoText.setText(trackInfoAlbum);
              infoText.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (divider != null)
              divider.setVisibility(View.GONE);
            if (infoText != null)
              infoText.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (divider != null)
              divider.setVisibility(View.VISIBLE);
            if (infoText != null) {
              infoText.setText(trackInfoYear);
              infoText.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (divider != null)
              divider.setVisibility(View.GONE);
            if (infoText != null)
              infoText.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (divider != null)
              divider.setVisibility(View.VISIBLE);
            if (infoText != null) {
              infoText.setText(trackInfoShoutcast);
              infoText.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (divider != null)
              divider.setVisibility(View.GONE);
            if (infoText != null)
              infoText.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (divider != null)
              divider.setVisibility(View.VISIBLE);
            if (infoText != null) {
              infoText.setText(trackInfoDescription);
              infoText.setVisibility(View.VISIBLE);

              // Restore the saved scroll position.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted because the dialog's view has not been laid out yet at this
                // point, and scrolling before layout would have no effect.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;

      case PROGRESS_TRACK_INFO:
        // A null pending item means there is nothing to fetch, and the else branch below just
        // closes the progress dialog.
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // A stream whose URI equals lastBadHtml failed before, so the dialog is shown with
            // empty stream info instead of fetching again.
            if (!isNewHtml(audioItem.uri)) {
              showTrackInfo(audioItem, StreamInfo.empty());
            } else {
              pendingItem = audioItem;

              final AudioItem liveItem = audioItem;
              LiveStreamInfoTask.DownloadListener callback = new LiveStreamInfoTask.DownloadListener() {
                @Override
                public void onError(String html, int code) {
                  // For error codes -1 and -3 the html argument is kept in lastBadHtml, so
                  // isNewHtml rejects it next time.
                  if (code == -1 || code == -3)
                    lastBadHtml = html;
                }

                /**
                 * Handles the result of a {@link LiveStreamInfoTask}.
                 *
                 * @param streamInfo Object containing all parsed values on success, or
                 *                   null on failure.
                 */
                @Override
                public void onDownloaded(final StreamInfo streamInfo) {
                  // A failed or empty result records the stream URI so the next request skips the
                  // fetch, and a real result clears the record.
                  if (streamInfo == null || streamInfo == StreamInfo.empty())
                    lastBadHtml = liveItem.uri;
                  else
                    lastBadHtml = null;

                  showTrackInfo(liveItem, streamInfo);
                }
              };

              // The local variable shadows the field, so it is copied into the field explicitly;
              // the cancel listener and onDestroy cancel through the field.
              LiveStreamInfoTask infoTask = new LiveStreamInfoTask(callback);
              Radio180594.this.infoTask = infoTask;
              infoTask.execute(audioItem.uri);
            }
          } else {
            pendingItem = audioItem;

            // The info task returns the data in this callback.
            final AudioItem finalAudioItem = audioItem;
            // The task may call back on a thread other than the UI thread, so the result is
            // applied through the handler; the task and pending item are cleared first so a cancel
            // afterwards does nothing.
            TrackInfoCallback callback = new TrackInfoCallback() {
              /**
               * Handles the result of a track info task.
               *
               * @param trackInfo Object containing all parsed values on success, or
               *                  null on failure.
               */
              @Override
              public void onTrackInfo(final TrackInfo trackInfo) {
                infoTask = null;
                pendingItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(PROGRESS_TRACK_INFO);

                      // When the parsed title is missing or empty, the playlist item's title is
                      // used; the description always comes from the playlist item, not from the
                      // tags.
                      trackInfoTitle = trackInfo != null ? trackInfo.title : null;
                      if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        trackInfoTitle = finalAudioItem.title;

                      trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                      trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                      trackInfoYear = trackInfo != null ? trackInfo.year : null;
                      trackInfoShoutcast = "";
                      trackInfoDescription = finalAudioItem.description;
                      trackInfoScrollY = 0;

                      showingTrackInfo = true;

                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };

            // Asset items are opened by path: with folder
            // "Radio180594/radio_playlist_635337_516441_180594" and URI "a.mp3" the path becomes
            // that folder, a slash and "a.mp3"; an empty or null folder leaves the URI alone.
            if (audioItem.isAsset()) {
              AssetInfoTask infoTask = new AssetInfoTask(callback);
              this.infoTask = infoTask;

              try {
                String filename = audioItem.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder))
                  filename = folder + '/' + filename;
                infoTask.execute(getAssets().openFd(filename));
              } catch (IOException ex) {
                ex.printStackTrace();
                this.infoTask = null;
                pendingItem = null;

                if (handler != null) {
                  final AudioItem finalAudioItem2 = audioItem;
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(PROGRESS_TRACK_INFO);

                      trackInfoTitle = finalAudioItem2.title;
                      trackInfoShoutcast = "";
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = finalAudioItem2.description;
                      trackInfoScrollY = 0;

                      showingTrackInfo = true;

                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              // Items that are neither live streams nor assets are read by their URI through
              // RemoteInfoTask.
              RemoteInfoTask infoTask = new RemoteInfoTask(callback);
              this.infoTask = infoTask;
              infoTask.execute(audioItem.uri);
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                // Closes the progress dialog when it was shown without a pending item, for example
                // after the fetch was already cleared.
                removeDialog(PROGRESS_TRACK_INFO);
                showingTrackInfo = false;
              }
            });
          }
        }

        break;
    }
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Only the first grant result is checked because a single permission is requested; the pending
   * request is cleared afterwards on every path, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE :
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_NOTIFICATIONS :
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_ALARM :
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only playlists managed by the playlist manager are refreshed on restart; a list built from
    // resources stays as it is.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio180594_PlaylistManager.readStatus(this);

      // EXPANDED triggers a new expansion, and SAVED reloads the saved file if it is at most 24
      // hours old (86,400,000 ms); any other status leaves the list untouched.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the playlist if it is not more than 24 hours old.
        loadPlaylist(24*60*60*1000);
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
    retainingConfig = true;

    // Only records that a configuration change is retaining state; the object returned is the
    // superclass's.
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when a fetch is in flight, so onCreate sees a non-null
    // parcelable only in that case.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view at save time so onPrepareDialog can
    // restore it after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // The playlist flags are saved because onCreate skips recomputing them while the manager is
    // still busy.
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once per start, tracked by bindRequested, binds the cache service, and
   * registers each local receiver only if it is not already registered, so onStart twice without
   * onStop never double-registers. refreshPlaybackUi does nothing until the audio service has
   * connected.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Load preferences.
    playbackSource = PodcastPreferences.getPlaybackSource(this);

    if (!audioServiceBound && !bindRequested) {
      bindRequested = true;

      // The START action and player type travel with the bind intent; the service's answer arrives
      // in audioConnection.
      Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      cacheBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
      filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
      filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
      filter.addAction("com.VeldeRel.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.VeldeRel.Radio180594.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved on stop only when it is manager-backed and the manager is not already
    // saving or expanding it.
    if (playlistExpandable && !Radio180594_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds even when only a bind request is outstanding, so a connection that has not arrived
    // yet is not leaked.
    if (audioServiceBound || bindRequested) {
      unbindService(audioConnection);
      audioServiceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Removes the scheduled progress updates from both views that may hold the self-rescheduling
    // runnable.
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressUpdater);
    if (seekBar != null)
      seekBar.removeCallbacks(progressUpdater);

    if (blinker != null) {
      // The time text is forced visible so it is not left hidden halfway through a blink.
      blinker.stop();
      if (currentTimeView != null)
        currentTimeView.setVisibility(View.VISIBLE);
    }

    // Dropping these references makes the next refresh look the views up again and lets
    // refreshPlaybackUi reset the title from the service.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Initiates the activity's content view.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /*===============================================================================================
   * PROTECTED METHODS
   *===============================================================================================*/

  @Override
  protected void onToolbarSwatchReady(int primary, int secondary) {
    if (primary != -1) {
      // Set toolbar color.
      toolbarColor = primary;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }

    applyThemeColor(secondary);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation depends on the shared theme checker reporting the material parent as
    // reachable.
    return themeChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio180594_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /*===============================================================================================
   * ITEM CONTEXT LISTENER
   *===============================================================================================*/

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (canSetRingtone && hasPhoneSupport())
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (canSetNotification)
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (canSetAlarm)
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (canShare)
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Called when a Track in the list is clicked.
   */
  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative indexes, such as a row with no position, are ignored.
    if (trackIndex < 0)
      return;

    playTrack(trackIndex);

    Radio180594.getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Called when an item in the context menu is selected.  The group id is the action,
   * the item id is the track index.
   *
   * @param item
   * @return true if the event was handled, false otherwise.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1 :  // Ringtone
        // If the app may already write system settings, the storage permission step runs next;
        // otherwise the system settings screen is opened first and onActivityResult continues the
        // request.
        if (canSetRingtone) {
          if (canWriteSettings())
            setSoundWithPermission(REQUEST_RINGTONE, index);
          else
            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
        }
        break;

      case 2 :  // Notification sound
        if (canSetNotification) {
          if (canWriteSettings())
            setSoundWithPermission(REQUEST_NOTIFICATIONS, index);
          else
            requestWriteSettingsPermission(REQUEST_NOTIFICATIONS, index);
        }
        break;

      case 3 :  // Alarm sound
        if (canSetAlarm) {
          if (canWriteSettings())
            setSoundWithPermission(REQUEST_ALARM, index);
          else
            requestWriteSettingsPermission(REQUEST_ALARM, index);
        }
        break;

      case 4 :  // Share
        if (canShare) {
          // Any failure shows a toast and no share intent is started.
          int errorId = -1;
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0)
                nowPlayingText =  getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");

              // Add data to the intent, the receiving app will decide what to do with it.
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else
              errorId = R.string.error_could_not_get_selected_item;
          } else
            errorId = R.string.error_no_playlist;

          if (errorId != -1)
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

          if (shareIntent != null)
            startActivity(shareIntent);
        }

        break;

      case 14 :
      case 15 :  // Play
        playTrack(index);

        Radio180594.getEventName();
        getActivityTitleForAnalytics();
        break;

      case 6 :  // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null) {
            audioItem.type.isLiveStream();

            pendingItem = audioItem;

            // Showing the progress dialog starts the fetch, because onPrepareDialog reads
            // pendingItem.
            showDialog(PROGRESS_TRACK_INFO);
          }
        }

        break;

      case 16 :  // Pause
        if (audioService != null && playlist != null) {
          // Determine if the context action applies to the playlist that is playing.
          boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
          boolean isSelectedTrack = playlistIsPlaying && playlist.isCurrentIndex(index);

          if (isSelectedTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Pause audio playback.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }

        break;

      case 17 :  // Stop
        if (audioService != null && playlist != null) {
          // Determine if the context action applies to the playlist that is playing.
          boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
          boolean isSelectedTrack = playlistIsPlaying && playlist.isCurrentIndex(index);

          if (isSelectedTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Stop audio playback.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }

        break;

      case 11 :  // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);

          // Live streams and items that are not downloadable are skipped. The play intent is
          // wrapped in a PendingIntent that the cache service fires after the download, and a
          // second PendingIntent lets the service reload the saved playlist JSON. Each gets a
          // fresh request code from NotificationIds.next, because with flags 0 a PendingIntent
          // matching an existing one would keep that one's old extras.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Request code for the playback pending intent.
            final int requestId = NotificationIds.next();
            Playlist playlistCopy = playlist;
            // Get title string.
            String titleStr = audioItem.title;

            // Create intent used to play audio item.
            Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            if (playlistCopy != null)
              playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", playlistCopy.id);
            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180594_PlaylistManager.getActionPrefix());
            if (titleStr != null && !titleStr.isEmpty())
              playIntent.putExtra("com.VeldeRel.extra.TITLE", titleStr);

            // Pending intent that reloads the playlist.
            Intent loadIntent = Radio180594_PlaylistManager.createLoadIntent(this, "Radio180594_playlist.json");
            PendingIntent reloadIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

            // Create a PendingIntent that executes the intent.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

            if (pendingIntent != null) {
              // A bound cache service is called directly; otherwise the download request is
              // delivered by starting the service with the same URI, autoplay flag and
              // PendingIntent.
              if (cacheService != null) {
                cacheService.downloadFileI(audioItem.uri, false, true, pendingIntent);
              } else {
                // Start the cache service with the download request.
                Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }

              Radio180594.getEventName();
              getActivityTitleForAnalytics();
            } else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }

        break;

      case 12 :  // Download later
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Queues the download without autoplay, through the bound service or a DOWNLOAD
            // intent.
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              // Start the cache service with the download request.
              Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        break;

      case 13 :  // Cancel download
        // Cancelling a download needs a bound cache service; without one nothing happens.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null)
            cacheService.cancelDownload(audioItem.uri);
        }

        break;

      case 18 :  // Reset
        if (audioService != null && playlist != null) {
          boolean reset = false;

          // Determine if the context action applies to the playlist that is playing.
          boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
          boolean isSelectedTrack = playlistIsPlaying && playlist.isCurrentIndex(index);

          // The playing track is reset in the service and its saved progress zeroed; any other
          // track only has its cached progress zeroed, and only when the cache service is bound.
          if (isSelectedTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            audioService.resetTrack();
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getItemUri(index), 0);

            reset = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getItemUri(index), 0);

            reset = true;
          }

          // Rows are redrawn only when something was reset, so progress indicators reflect zero.
          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;

      case 19 :  // Delete download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null) {
            // Deletes through the bound service when possible, otherwise with a DELETE intent
            // carrying the URI.
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every group handled in this switch reports the event as consumed, even when its checks did
    // nothing.
    return true;
  }

  /*===============================================================================================
   * AUDIO SERVICE CONNECTION
   *===============================================================================================*/

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName service, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        // Set the timer to cause the time text to blink.
        if (blinker != null)
          blinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.matches(serviceList)) {
            // Update the audio list.
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }
        } else {
          // The audio service must get the playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // An explicit track from the intent wins over auto-playing track 0, and both flags are
        // cleared so the play happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName service, IBinder binder) {
      // On connecting, the cache service is told which cache file to use and which to prefetch.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.prefetchFile("Radio180594_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing the flag keeps onStop from unbinding a connection that is already gone.
      cacheBound = false;

      loadTask = null;
    }
  };


  /*===============================================================================================
   * PERSISTENCE
   *===============================================================================================*/

  /**
   * Asks the playlist manager to load the saved playlist if it is not older than the given age.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent saveIntent = new Intent("com.VeldeRel.Radio180594.PlaylistManager.action.LOAD", null,
      this, Radio180594_PlaylistManager.class);
    saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180594_playlist.json");
    saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(saveIntent);
  }


  /**
   * Clears the task and pending item, then builds the dialog text on the UI thread. Without stream
   * info only the item title is used; otherwise the song title is appended after two line
   * separators, and the details list the online status, current and unique listeners, peak,
   * maximum and bitrate, one per line.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    // Clear any pending track information.
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_TRACK_INFO);

          String title;
          String details;
          if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            title = audioItem.title;
            details = "";
          } else {
            String lineEnding = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
              title = audioItem.title + lineEnding + lineEnding + streamInfo.getSongTitle();
            else
              title = audioItem.title;

            // A status of 0 is shown as offline and any other value as online.
            details = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding;
            details = details + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineEnding;
            details = details + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineEnding;
            details = details + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineEnding;
            details = details + getString(R.string.metadata_bitrate, streamInfo.bitrate);
          }

          trackInfoTitle = title;
          trackInfoShoutcast = details;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // The tag fields are emptied because live streams provide only the title and the stream
          // details.
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(audioItem.uri);
        }
      });
    }
  }


  /**
   * Sets the mode on this list and on the service's list, which may be a different object, and
   * stores the enum name under PLAYLIST_MODE, where getShuffleMode reads it; commit writes
   * synchronously before the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null)
      playlist.shuffleMode = mode;

    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null)
      serviceList.shuffleMode = mode;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * The repeat mode goes through the service's setter, is copied to this list, and is stored as an
   * enum name under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Asks the user to allow writing system settings, needed to change ringtones; OK opens the
   * system screen for this package with request code 50, and declining or cancelling clears the
   * pending request.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE :
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.VeldeRel"));
                startActivityForResult(intent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * The same click listener serves both buttons, and the which argument tells them apart.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Hands the new playlist to the audio service, keeping the service's current track selected
   * when the service was playing a list with the same tracks.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist listForService = audioService.getPlaylist();
      if (listForService != null) {
        Playlist.initialize();
        if (!listForService.isEqualTo(playlist)) {
          if (!listForService.matches(newPlaylist))
            return;

          int index = listForService.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(listForService.getItem(index), audioService.getCurrentItem())) {
            // Find the currently playing track in the new playlist.
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1)
                index = newPlaylist.indexOf(audioItem.uri);
            } else
              index = -1;
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        // Copies the service's playback state onto the new list so the rows show the right state.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }


  /**
   * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is shown
   * again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Pause is shown only when audio is playing and the service is playing this list; in every other
   * case play is shown, so another list's playback does not show pause here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaylistPlaying = playing && isPlaylistPlaying();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
  }

  /**
   * True when the URI is non-null and is not the one whose last metadata fetch failed.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Whether the cache file at the given path exists.
   */
  private static boolean isPreferredStorageAvailable(AudioCacheService service, String path) {
    return service != null && path != null && path.length() > 0 && new File(service.getCachedPath(path)).exists();
  }


  private void setTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }


  /**
   * With -1 the text color comes from the toolbar theme when it resolves, otherwise the previous
   * color is kept; any other value is used as is. The accent color is derived from the theme with
   * the text color as fallback, and the text color tints the play, pause and stop icons and the
   * title and time text.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    } else
      themeColor = color;

    themeAccentColor = themeColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);

    ImageView imageView;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    TextView textView;

    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(themeColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(themeColor);

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }


  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for ringtones only, that the device has phone support; each
   * failure shows its own toast, and success starts SetRingtoneService with the item, folder and
   * sound type.
   */
  private void startSetRingtoneService(int trackIndex, int type) {
    String errorText;

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (audioItem != null) {
          // Make sure this isn't an attempt to set a streamed track as a ringtone.
          if (audioItem.type.isLiveStream()) {
            errorText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
          } else if (hasPhoneSupport() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      errorText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }
  }


  /**
   * statusText is updated even when the view is missing, so the text survives until the view
   * exists and through recreation.
   */
  private void setTrackTitle(String name) {
    statusText = name;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(name);
  }

  /**
   * Selects the track, then plays it only if the adapter holds an item at that index and the
   * service is connected; otherwise only the selection changes. trackTitleView is nulled so
   * refreshPlaybackUi resets the title from the service, and an unbound service is bound with the
   * play intent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      trackTitleView = null;
      if (!audioServiceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Only the three RingtoneManager types used by the request paths are accepted; any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int nameId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE :
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION :
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM :
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(nameId);
  }

  private static String getEventName() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Hands the manager an empty template list holding folder, modes and owner through the static
   * setCurrentPlaylist, then sends the track resource ids and asks for a save after expanding.
   * PLAYLIST_EXPANDED or an ERROR broadcast ends it, and updateRefreshAction shows progress until
   * then.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.VeldeRel.Radio180594.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio180594_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio180594/radio_playlist_635337_516441_180594";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio180594_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180594_track_files);
    expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180594_track_titles);
    expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180594_track_descriptions);
    expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180594_track_types);
    expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180594_playlist.json");
    expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    updateRefreshAction();
  }

  /**
   * Creates the adapter on first use, with this as all three listeners, and later only swaps the
   * playlist. It scrolls back to the position saved by savePlaybackState, then auto-plays only
   * when the service is stopped, or paused on another list, so an active session is not
   * interrupted.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180594));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      // See if the track is to be auto-played.
      if (autoPlayTrack >= 0) {
        boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
          playTrack(autoPlayTrack);
        }

        // The explicit track is consumed even when it did not play, so it is not retried later.
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
          playTrack(0);
      } else
        return;

      autoPlayOnStart = false;
    }
  }

  /*===============================================================================================
   * UTILITY METHODS
   *===============================================================================================*/

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A stored PLAYLIST_MODE wins, and it must be an enum name as setShuffleMode writes it, because
   * valueOf throws on any other string. Without one the mode comes from this list, then from the
   * service, and finally defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getAudioPreferences();
    String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null)
      mode = Playlist.ShuffleMode.valueOf(storedMode);

    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible
   * (findFirstCompletelyVisibleItemPosition returns -1), plus the player state and current track
   * when a playlist exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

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
   * True when the service's list matches this one, whether or not audio is actually playing.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Below Marshmallow writing settings needs no runtime grant, so this always returns true there.
   */
  private boolean canWriteSettings() {
    boolean deviceIsOkForThis = true;

    // On Marshmallow and above, writing system settings needs the user's permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      deviceIsOkForThis = Settings.System.canWrite(this);

    return deviceIsOkForThis;
  }

  /**
   * A missing TelephonyManager is treated as phone support; only a reported PHONE_TYPE_NONE counts
   * as no phone.
   */
  private boolean hasPhoneSupport() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view to show progress when the menu exists; otherwise it
   * sets progressPending so onCreateOptionsMenu does it later.
   */
  private void updateRefreshAction() {
    boolean progressPending;

    if (refreshMenuItem != null) {
      progressPending = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else
      progressPending = true;

    this.progressPending = progressPending;
  }

  /**
   * Collapses the refresh action view if present and cancels any deferred progress request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    progressPending = false;
  }

  /**
   * Acts only when the service is playing this list. The title is reset from the service only
   * while trackTitleView is null, and the time shows the position or "0:00" when the service
   * reports -1. While audio plays, the progress updater is removed and reposted after 1000 ms, so
   * repeated calls keep a single update chain.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        int position = audioService.getPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");

        if (audioService.isPlaying()) {
          // Set up a timer to update time display once per second.
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else
        setTimeText("0:00");

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
   * request, because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.VeldeRel.Radio180594.PlaylistManager.action.SAVE", null,
        this, Radio180594_PlaylistManager.class);
    saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180594_playlist.json");
    Radio180594_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Updates the seek bar UI.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Update again in one second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1)
            setTimeText(TimeFormatter.format(position));
          else
            setTimeText("0:00");

          if (audioService.isPlaying()) {
            // Set up a timer to update progress once per second.
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };


  /*===============================================================================================
   * INTERNAL CLASSES
   *===============================================================================================*/

  // Receives broadcasts from AudioService.
  public class AudioServiceReceiver extends BroadcastReceiver {
    // Called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {
      // Receives the service's state, position, now-playing text, track and error broadcasts; all
      // of them are ignored unless the service is playing this screen's list.
      String action = intent.getAction();

      // Only react to broadcasts while this activity's playlist is the one being played.
      if (!isPlaylistPlaying())
        return;

      if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.VeldeRel.extra.STATE");
        intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
        // The state extra must hold a PlaybackState name, because valueOf throws on null or
        // unknown names.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Playing :
            // Playing restarts the progress chain through refreshPlaybackUi and stops the blink.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);

            // Stop the time text from blinking.
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            break;

          // Preparing shows the upcoming track's text, shows the pause button and resets the
          // progress to zero before any position arrives.
          case Preparing :
            // Get the audio item that is about to be played.
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);

            // Stop the time text from blinking.
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null)
              seekBar.setProgress(0);

            setTimeText("0:00");

            break;

          case Stopped :
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");

            updatePlayPauseButtons(false);

            // Stop the time text from blinking.
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // Stopping clears the title unless it already shows the no_track string.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          // Paused shows the play button and starts the blink.
          case Paused:
            updatePlayPauseButtons(false);

            // Set the timer to cause the time text to blink.
            if (blinker != null)
              blinker.start();

            break;

          default:
            break;
        }

        // Every state change redraws the rows so their per-track state indicators match.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);

          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text is replaced by the no_track string. A non-empty text is blanked while the
        // service is stopped and the title shows something other than no_track; for example a
        // station name arriving after a stop leaves the title empty.
        String stationName = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
        if (stationName == null || stationName.length() == 0)
          stationName = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
          stationName = "";
        setTrackTitle(stationName);
      } else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes.
      } else if ("com.VeldeRel.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
        // Service error messages replace the title text.
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  // Receives broadcasts from SetRingtoneService.
  public class SetRingtoneReceiver extends BroadcastReceiver {
    // Called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.VeldeRel.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results for this screen's load, expand and save requests.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    // Called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced, so it records whether the service had no list or
        // was playing the old one.
        boolean equalLists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // A loaded list always starts with repeat OFF and the stored shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist serviceList = Radio180594_PlaylistManager.getCurrentPlaylist();
        if (serviceList != null) {
          playlist = serviceList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service list is synced before the rows are redrawn; the loaded list is then saved
          // again through the manager.
          syncServicePlaylist(playlist);

          // Update the audio list.
          refreshPlaylistView();
          savePlaylist();

          // A service that had no list or was on the old one gets the new list directly.
          if (equalLists) {
            // Update the audio service playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          // Restarts the blink when the service is paused on the newly adopted list.
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Set the timer that causes the time text to blink while playback is paused.
            if (blinker != null)
              blinker.start();
          }
        }
      } else if ("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist and generate a new file.
        expandPlaylist();
      } else if ("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, except nothing is saved here, because the expand request already
        // asked for that.
        boolean equalLists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist serviceList = Radio180594_PlaylistManager.getCurrentPlaylist();
        if (serviceList != null) {
          playlist = serviceList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Update the audio list.
          refreshPlaylistView();

          if (equalLists) {
            // Update the audio service playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh progress stops whether or not the manager had a list ready.
        stopRefreshAnimation();
      } else if ("com.VeldeRel.Radio180594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.VeldeRel.Radio180594.PlaylistManager.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
        if (name != null) {
          // The status extra must be a PlaylistStatus name, because valueOf throws on other
          // strings; only an expansion error changes the UI, by stopping the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(name);

          switch (status) {
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Used to receive broadcasts from AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    // Called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles the cache service's per-track state with storage availability and the current
   * playback, off the UI thread. host must be set before execute, because every member access goes
   * through it. The result is a Boolean telling onPostExecute whether the rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Radio180594 host;

    @Override
    protected Object doInBackground(Object... objects) {
      boolean needsListRefresh = false;

      if (host.playlist != null && host.cacheService != null) {
        boolean allowSD = NetworkPolicy.isStorageAvailable();
        boolean allowDownloads = NetworkPolicy.isDownloadAllowed();

        if (host.audioService != null) {
          boolean lists = host.playlist.matches(host.audioService.getPlaylist());
          // When the service is on another list the items are compared against AudioItem.empty()
          // instead of the service's current item.
          AudioItem audioItem = lists ? host.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = host.playlist.size();
          String filename;

          // The loop checks isCancelled on each item, so cancelling from onStop ends the scan
          // early.
          for (int index = 0; index < itemCount && !isCancelled(); ++index) {
            AudioItem listItem = host.playlist.getItem(index);
            if (listItem != null) {
              filename = listItem.uri;
              boolean equalItems = listItem.isSameAs(audioItem);

              if (host.cacheService.isDownloaded(filename)) {
                CacheItem cacheItem = host.cacheService.getItem(filename);

                // An item marked overwrite loses the mark when SD storage is not allowed or its
                // preferred file is missing; a downloaded item without the mark gets it when that
                // file exists, and otherwise its state is reset to NONE.
                if (cacheItem.overwrite) {
                  if (!allowSD || !isPreferredStorageAvailable(host.cacheService, cacheItem.fileName)) {
                    host.cacheService.setItemOverwrite(filename, false);
                    needsListRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowSD && isPreferredStorageAvailable(host.cacheService, cacheItem.fileName))
                    host.cacheService.setItemOverwrite(filename, true);
                  else
                    host.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                  needsListRefresh = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;  // Gets latest state after possible changes above.

                // Queued items start downloading when downloads are allowed and the item is
                // downloadable and not a live stream; an item marked PLAYING or STREAMING that is
                // not the service's current track is set to STOPPED.
                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                  if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                    host.cacheService.download(listItem.uri);
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!lists || !equalItems) {
                    host.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                    needsListRefresh = true;
                  }
                }
              }

              // Update the state of the current item.
              if (lists && equalItems) {
                if (host.audioService.isPlaying()) {
                  if (host.audioService.isStreaming())
                    host.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                  else
                    host.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                  needsListRefresh = true;
                } else if (host.audioService.isPaused()) {
                  host.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                  needsListRefresh = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the storage reconciliation runs, with no playback
          // states.
          String filename;
          int itemCount = host.playlist.size();

          for (int index = 0; index < itemCount && !isCancelled(); ++index) {
            AudioItem listItem = host.playlist.getItem(index);
            if (listItem != null) {
              filename = listItem.uri;

              if (host.cacheService.isDownloaded(filename)) {
                CacheItem cacheItem = host.cacheService.getItem(filename);

                if (cacheItem.overwrite) {
                  if (!allowSD || !isPreferredStorageAvailable(host.cacheService, cacheItem.fileName)) {
                    host.cacheService.setItemOverwrite(filename, false);
                    needsListRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowSD && isPreferredStorageAvailable(host.cacheService, cacheItem.fileName))
                    host.cacheService.setItemOverwrite(filename, true);
                  else
                    host.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                  needsListRefresh = true;
                }
              }
            }
          }
        }
      } else if (host.playlist != null) {
        AudioCacheService service = host.cacheService;
      }

      return needsListRefresh ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Unboxes the Boolean returned by doInBackground; rows are redrawn only when something
      // changed and the task was not cancelled.
      boolean needsListRefresh = (boolean) result;

      if (!isCancelled() && needsListRefresh && host.recyclerView != null) {
        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}

/*
 * Runs a radio screen: a RecyclerView playlist with play, pause and stop controls, driven through
 * a bound AudioService for playback and a bound AudioCacheService for downloads. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * Radio180589_PlaylistManager service, which reports by local broadcast and passes the result
 * through its static current-playlist slot. onStart binds both services and registers three local
 * receivers; onStop unbinds and unregisters them. Long-pressed rows offer track info, ringtone or
 * alarm setting behind permission steps, sharing and cache actions. Dialog, title and refresh
 * state survive recreation through the instance bundle; list position and modes go to shared
 * preferences.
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

public class Radio180589 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * this activity and the string "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; the value is later
     * handed to AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * Ids for the framework's managed dialogs: onCreateDialog builds each once, onPrepareDialog
     * refreshes it on every showDialog, and removeDialog discards it so the next showDialog builds
     * it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;
    /**
     * Request codes for the storage permission. The same value sits in pendingPermissionRequest
     * while the request is open, and onRequestPermissionsResult maps each one to its
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the ringtone flow only for this code.
     */
    private static final int SET_RINGTONE_REQUEST = 50;
    /**
     * The open ringtone request as one of the PERMISSION_REQUEST codes, or -1 when none. It is set
     * together with pendingRingtoneType, and both return to -1 on every finish, refusal or cancel.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track chosen for the pending request (callers pass the row
     * index), or -1 when nothing is pending; the RingtoneManager type is derived later from
     * pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;
    /**
     * Keys for the instance-state bundle written by onSaveInstanceState and read back in onCreate;
     * they only need to differ from one another.
     */
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_WAITING_FOR_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_STATUS_TEXT = "StatusText";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    /**
     * Preference keys: the list index, player state and current track go to this activity's own
     * getPreferences file, while the shuffle and repeat modes go to the named file from getPrefs.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Milliseconds between self-posted runs of progressRunnable while the service is playing.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;

    /**
     * Service reference taken from the binder on connection. It is set to null only in onDestroy;
     * unbinding in onStop leaves it in place.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called, so onStart and playTrackAt do not bind twice while a connection is
     * still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The binding flag takes bindService's return value in onStart, so a bind that fails is tried
     * again at the next onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Local receivers, created and registered in onStart, then unregistered and nulled in onStop;
     * a null field is what tells onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the playlist must come from the playlist manager service rather than being built
     * inline; it also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Set on a fresh launch that did not come from a notification, so the first track starts once
     * both the service and the playlist are available; cleared once that start has been handled.
     */
    private boolean startPlaybackPending;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it, and the bundle carries it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It takes precedence over
     * startPlaybackPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Gates for context-menu entries. The three sound options start false, so their entries are
     * only added if these are changed; sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean showShareAction = true;
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Blink phase for the elapsed-time view: false means the next tick hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Tint for the controls; applyThemeColors replaces it when the theme or the toolbar swatch
     * supplies a color.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlaybackSource playerMode = PlaybackSource.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one showing
     * instead of queueing another.
     */
    private Toast toast = null;

    private Playlist playlist;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveTask cacheRequest;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Created with the activity on the main thread, so runnables posted here run on that thread;
     * track-info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh action item, or null before the menu exists or when the refresh action is
     * removed; the refresh animation expands and collapses it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Track-info dialog state: showingTrackInfo marks the dialog as open, pendingTrackItem is the
     * item whose lookup is still running, and the trackInfo strings plus scroll offset are what
     * onPrepareDialog shows. All are saved to the bundle so the dialog is rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists, and restored from
     * the bundle.
     */
    private String statusText;
    /**
     * The running lookup task, kept so the waiting dialog's cancel and onDestroy can cancel it;
     * null when idle.
     */
    TrackInfoTask currentTask;
    /**
     * URL whose stream lookup last failed with code -1 or -3; differsFromLastBad uses it to skip
     * repeat lookups. It is volatile because the lookup task's error callback writes it while
     * dialog code reads it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;


    /**
     * Analytics hooks for the base activity: the title comes from the activity-title string and
     * the type is the fixed word Radio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {return "Radio";}

    /**
     * Delegates to the shared static checker, passing this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The audio_main layout must contain R.id.recycler, because onCreate uses it without a null
     * check; the control buttons and the ad container are looked up with null checks.
     */
    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    /**
     * Builds the views, restores dialog and title state from the bundle, then either builds the
     * playlist now or leaves it to the playlist manager. Playback itself waits for the service
     * connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio180589_activity_title);
        // Swaps the controls stub for the radio_controls layout; View.NO_ID lets the inflated root
        // keep whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already set and wired only if present, so a layout
        // without one of them still works; taps go to onClick.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which the many notifyDataSetChanged calls rely on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }
        // True when the restored state has a track-info dialog open or a lookup still waiting;
        // such a restore loads the playlist with a max age of 0 instead of 86400000.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            // A parcelled item means a lookup was in flight; onPrepareDialog restarts it when the
            // framework re-shows the waiting dialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PREF_WAITING_FOR_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is pushed back into the view only when one was saved.
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service connects; fromNotification
            // suppresses the default start of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-start applies only to a fresh launch: a recreation (bundle present) or a return
        // from the notification leaves current playback alone.
        startPlaybackPending = savedInstanceState == null && !fromNotification;
        // With the manager idle, this decides where the playlist comes from. Expandable lists are
        // requested from the manager and arrive later through PlaylistManagerReceiver; the others
        // are built here from the resource arrays and shown at once.
        if (!Radio180589_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio180589_track_types,
                    R.array.Radio180589_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Worked case: a fresh launch with no dialog to restore passes 86400000 as the max
                // age, while restoring an open or pending track-info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The folder is later prefixed to asset file names when track info opens them, and
                // the id is the class name, the same id expandPlaylist sets.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio180589/radio_playlist_635337_516441_180589";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio180589_track_files,
                        R.array.Radio180589_track_titles,
                        R.array.Radio180589_track_descriptions,
                        R.array.Radio180589_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The built playlist goes straight to the adapter; refreshPlaylistAdapter may
                // start playback if the service is already connected.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: the playlist will arrive by broadcast. On a fresh start the two flags
            // are derived here; after recreation they keep their bundle values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio180589_track_types, R.array.Radio180589_track_files);
            }
            // An expansion already running shows the refresh animation, deferred through
            // startProgressWhenReady if the menu is not built yet.
            if (Radio180589_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColors read the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the share line for one item. With a title, any non-empty artist, album and year
     * follow in parentheses, then a space and the URI if the item has a shareable URL; for example
     * title Song, artist Ann, album Hits and no year give Song (Ann, Hits). Without a title the
     * bare URI is used. A non-empty result is wrapped in the listening_to string, while a null
     * item or nothing to say gives an empty string, which callers replace with the app name.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String trackInfo;
                // Commas appear only between present parts, so an album-only item reads Title
                // (Album) and album plus year reads Title (Album, Year).
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo = title + " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {trackInfo += ", " + year;}
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                if (item.hasShareableUrl()) {
                    if (trackInfo.length() > 0) {trackInfo += " ";}
                    trackInfo += item.uri;
                }
                trackDescription = trackInfo;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Last step before setAudioAs: makes sure WRITE_EXTERNAL_STORAGE is granted. The request and
     * track index are stored first because a grant arrives later in onRequestPermissionsResult,
     * keyed only by the request code. With the permission already held, the code is mapped to a
     * RingtoneManager type, setAudioAs runs at once and both pending fields are cleared; an
     * unknown code only clears them.
     */
    private void saveWithStoragePermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, a rationale dialog asks first and only its OK button
            // fires the system request; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Read from the field at click time, since the dialog outlives
                                // this call.
                                int permissionRequest = pendingPermissionRequest;
                                ActivityCompat.requestPermissions(Radio180589.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            // The negative button reaches here too, because showConfirmDialog
                            // gives both buttons this listener; anything other than OK abandons
                            // the request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            int ringtoneType;
            switch (permissionRequest) {
                case PERMISSION_REQUEST_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAudioAs(pendingRingtoneType, ringtoneType);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAudioAs(pendingRingtoneType, ringtoneType);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAudioAs(pendingRingtoneType, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Back from the write-settings screen. The result code is ignored and the permission is
     * checked again: if granted and a request is still pending, the flow moves on to the storage
     * permission; if not, the ringtone action is dropped. Other request codes pass straight
     * through, and the base class is always called.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent resultData) {
        if (requestCode == SET_RINGTONE_REQUEST) {
            if (canWriteSettings()) {
                int permissionRequest = pendingPermissionRequest;
                if (permissionRequest != -1
                        && pendingRingtoneType != -1) {
                    saveWithStoragePermission(permissionRequest, pendingRingtoneType);
                }
            } else { // abort ringtone actions if WRITE_SETTINGS permission not granted
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given max age.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent managePlaylistIntent = new Intent(
                "com.VeldeRel.Radio180589.PlaylistManager.action.LOAD",
                null,
                Radio180589.this,
                Radio180589_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180589_playlist.json");
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(managePlaylistIntent);
    }

    /**
     * Ends a lookup and shows its result. The task fields are cleared at once, but dialog work is
     * posted to the main-thread handler because task callbacks invoke this. With real stream info
     * the title gains the stream's song title and a status block lists online state, listeners,
     * peak, maximum and bitrate; with StreamInfo.empty() or null only the item title shows.
     * Artist, album and year are blanked, the description comes from the item and the scroll
     * offset restarts at 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                    // Compared by identity with StreamInfo.empty(), the value the error paths pass
                    // in. Example: item title Radio One and song title Blue give Radio One, a
                    // blank line, then Blue; an empty song title leaves just Radio One.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? item.title + endl + endl + streamInfo.getSongTitle()
                                : item.title;
                        String shoutcastText = "";
                        // Any non-zero status reads as online, zero as offline.
                        shoutcastText += getString((streamInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText += endl;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastText += endl;
                        shoutcastText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcastText += endl;
                        shoutcastText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcastText += endl;
                        shoutcastText += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill, and its OK and cancel both clear showingTrackInfo
     * so a later save does not bring it back. The waiting dialog is an indeterminate spinner whose
     * cancel stops the running lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case TRACK_INFO_DIALOG :
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case WAITING_FOR_TRACK_INFO_DIALOG :
                ProgressDialog waitingDialog = new ProgressDialog(this);
                waitingDialog.setMessage(getString(R.string.getting_track_info));
                waitingDialog.setIndeterminate(true);
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled. Clearing pendingTrackItem keeps
                        // onSaveInstanceState from restarting it, and removeDialog forces a fresh
                        // dialog next time.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = waitingDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, and also when the framework re-shows managed dialogs after
     * recreation, which is why the waiting dialog starts its lookup here. The lookup depends on
     * the item: live streams use LiveStreamInfoTask, assets an AssetInfoTask on the opened file
     * descriptor, and everything else a RemoteInfoTask on the URI. For the track-info dialog it
     * refreshes every section from the stored strings.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case WAITING_FOR_TRACK_INFO_DIALOG :
                // With no pending item the lookup already finished or was cancelled, so the else
                // branch below just removes the re-shown waiting dialog.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A stream whose URL last failed with code -1 or -3 is not queried again; the
                    // dialog shows the title alone.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            final LiveStreamInfoTask.DownloadListener listener =
                                    new LiveStreamInfoTask.DownloadListener() {
                                        @Override
                                        public void onError(String fileUrl, int code) {
                                            // Errors -1 and -3 record the URL as bad so the
                                            // next lookup skips the network.
                                            if (code == -1 || code == -3) {
                                                lastBadHtml = fileUrl;
                                            }
                                        }
                                        @Override
                                        public void onDownloaded(StreamInfo streamInfo) {
                                            // Success hands the parsed info to showTrackInfo,
                                            // which does its UI work through the handler.
                                            showTrackInfo(item, streamInfo);
                                        }
                                    };
                            LiveStreamInfoTask icyTask = new LiveStreamInfoTask(listener);
                            currentTask = icyTask;
                            icyTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream items report through TrackInfoCallback; the callback clears
                        // the task fields and posts the dialog update to the main thread.
                        pendingTrackItem = item;
                        final TrackInfoCallback listener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        // A null info yields a null title, so the item's own title
                                        // is used, and empty artist, album and year, which hide
                                        // those sections.
                                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : "",
                                                album = info != null ? info.album : "", year = info != null ? info.year : "";
                                        currentTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                                                    trackInfoTitle = title != null && title.length() > 0
                                                            ? title : item.title;
                                                    trackInfoArtist = artist;
                                                    trackInfoAlbum = album;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(TRACK_INFO_DIALOG);
                                                }
                                            });
                                        }
                                    }
                                };
                        // Asset paths are relative to the playlist folder: folder F and URI a.mp3
                        // open F/a.mp3, and a null or empty folder leaves the URI as is. If openFd
                        // throws, the lookup is dropped and a title-only dialog is posted instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(file);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are looked up by their URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Posted rather than done inline, so the removal runs after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its string is non-empty and hides all three otherwise;
            // the title always shows, falling back to track_has_no_title.
            case TRACK_INFO_DIALOG :
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                        if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                        if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                        if (artistText != null) {artistText.setVisibility(View.GONE);}
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                        if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                        if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                        if (albumText != null) {albumText.setVisibility(View.GONE);}
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                        if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                        if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                        if (yearText != null) {yearText.setVisibility(View.GONE);}
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout; the offset is
                            // 0 for a new lookup and the saved value after recreation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when the URL is non-null and differs from the last failed one; with no failure
     * recorded, any non-null URL passes.
     */
    private boolean differsFromLastBad(String html) {
        return html != null  && !html.equals(lastBadHtml);
    }

    /**
     * First step where system settings need permission: stores the request code and the track
     * index (the order parameter), then asks in a dialog. OK opens the system write-settings
     * screen, and onActivityResult continues under SET_RINGTONE_REQUEST; the negative button or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, int order) {
        pendingPermissionRequest = type;
        pendingRingtoneType = order;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects which app's entry the system screen shows.
                        grantIntent.setData(Uri.parse("package:com.VeldeRel"));
                        startActivityForResult(grantIntent, SET_RINGTONE_REQUEST);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Shows a message with OK and cancel. Both buttons share clickHandler, which tells them apart
     * by its which argument; cancelHandler covers back and outside taps, so callers clear pending
     * state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused for
     * every message.
     */
    private void showToast(String message) {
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
     * Sets primaryColor and accentColor and tints the controls. With -1, primaryColor becomes the
     * toolbar theme's text color, or keeps its previous value when the theme attribute does not
     * resolve; any other argument is used as the color. The accent is derived from the toolbar
     * theme and primaryColor, or equals primaryColor. Play, pause and stop are tinted and the
     * title and time texts colored with primaryColor.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils
                    .getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);}
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);}
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {text.setTextColor(primaryColor);}
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {text.setTextColor(primaryColor);}
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);}
    }

    /**
     * True only when the service is known, a playlist exists and Playlist.matches says the service
     * holds it; previous and next from the controls go to the service only when this holds.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Result of the storage request. Only the first grant result is checked, and an empty array,
     * as for an interrupted request, counts as refused. Each of this screen's codes maps to its
     * RingtoneManager type and uses the stored track index. The pending fields are cleared for
     * every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int ringtoneManagerVersion = Build.VERSION.SDK_INT;
        if (ringtoneManagerVersion >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False only when the TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int telephonyType = tm.getPhoneType();
            if (telephonyType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream; a ringtone additionally needs telephony. Each failure shows a
     * long toast, naming the sound type where relevant. Otherwise SetRingtoneService is started
     * with the item, playlist folder and type, and SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR actions.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        String storageStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageStatus)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String status =
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String status =
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row taps start that track; a negative index is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's context menu. Each entry's group id names the action and its item id carries
     * the playlist index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. No playlist or an invalid index leaves the menu
     * empty; a null item gets the generic title and no info entry. The ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        CharSequence menuTitle = "";
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menuTitle = item.title;
                    menu.setHeaderTitle(menuTitle);
                    int order = 0;
                    menu.add(6, index, order, R.string.audio_context_menu_track_info);
                } else {
                    menuTitle = getString(R.string.audio_context_menu_title);
                    menu.setHeaderTitle(menuTitle);
                }
                if (canSetRingtone && hasTelephony()) {
                    int order = 0;
                    menu.add(1, index, order, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    int order = 0;
                    menu.add(2, index, order, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    int order = 0;
                    menu.add(3, index, order, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    int order = 0;
                    menu.add(4, index, order, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Localized name of a RingtoneManager type for toasts; any other type throws, so callers pass
     * only the three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String status;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                status = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                status = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                status = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return status;
    }

    /**
     * Returns the lowercase event name radio_event.
     */
    private static String getEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Dispatches on group id, taking the playlist index from the item id; an id of -1 goes to the
     * base class. Groups 1 to 4 and 6 come from onCreateItemContextMenu, while groups 11 to 19 are
     * download, cache and per-track playback actions. Branches return true directly except where
     * they break, as groups 11, 14 and 15 can.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) { // show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Setting pendingTrackItem before showDialog is what lets onPrepareDialog
                    // start the lookup.
                    pendingTrackItem = audioItem;
                    showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1 :
                // Ringtone flow: the write-settings step first when settings cannot be written,
                // then the storage permission, then setAudioAs. Groups 2 and 3 follow the same
                // path with their own codes.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                return true;
            case 2 :
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                return true;
            case 3 :
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_ALARM, index);
                    }
                }
                return true;
            case 4 :
                // The share text comes from describeTrack, falling back to listening_to with the
                // app name when the item yields nothing.
                Intent shareIntent = null;
                if (canShare) {
                    String message = "";
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(index);
                        if (songItem != null) {
                            message = describeTrack(songItem);
                            if (message.length() == 0) {
                                String appName = AppInfo.getAppName(this, defaultColor);
                                message = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            // Could not share
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Could not share
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11 : // download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this index on AudioService with player
                        // type 3, carrying the playlist id, manager prefix, title and a second
                        // PendingIntent that reloads the playlist file, and hands it to the cache
                        // service for after the download. Both request codes come from
                        // NotificationIds.next(), so each PendingIntent stays separate instead of
                        // matching an earlier one with the same code and intent.
                        int cacheNotificationId = NotificationIds.next();
                        Playlist list = playlist;
                        String title = downloadItem.title;
                        Intent bindIntent = new Intent(
                                "com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                        bindIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
                        bindIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            bindIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", list.id);
                        }
                        String actionPackage = Radio180589_PlaylistManager.getActionPrefix();
                        bindIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
                                actionPackage);
                        if (title != null && !title.isEmpty()) {
                            bindIntent.putExtra("com.VeldeRel.extra.TITLE", title);
                        }
                        String filename = "Radio180589_playlist.json";
                        Intent loadIntent = Radio180589_PlaylistManager.buildLoadIntent(this, filename);
                        int requestCode = NotificationIds.next();
                        PendingIntent load = PendingIntent.getService(this, requestCode, loadIntent, 0);
                        bindIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", load);
                        PendingIntent pi = PendingIntent.getService(
                                this, cacheNotificationId, bindIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download goes out as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileI(
                                        downloadItem.uri, false, true, pi);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.VeldeRel.extra.FROM_URI",
                                        downloadItem.uri);
                                cacheIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12 : // download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()) {
                        // Live streams are never downloaded; the intent fallback mirrors the
                        // direct call, with autoplay off.
                        if (!downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.VeldeRel.extra.FROM_URI",
                                        downloadItem.uri);
                                cacheIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;
            case 13 : // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                return true;
            case 14 :
            case 15 :
                playTrackAt(index);
                break;
            case 16 : // pause this track
                // Pause and stop act only when the service holds this playlist and the index is
                // its current track.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17 : // stop this track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            case 18 : // reset track
                // On the service's current track, playback is reset and the cached progress
                // zeroed; for any other track only the cached progress is zeroed. The list redraws
                // if either happened.
                if (audioService != null && playlist != null) {
                    boolean redraw = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(index), 0);
                        }
                        redraw = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(index), 0);
                        redraw = true;
                    }
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19 : // delete download
                if (playlist != null) {
                    AudioItem deletedItem = playlist.getItem(index);
                    if (deletedItem != null) {
                        // Deletion goes to the bound cache service or, when unbound, out as a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deletedItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.VeldeRel.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.VeldeRel.extra.FROM_URI",
                                    deletedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default :
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * On connection it refreshes the UI, starts blinking if this playlist is paused, then
     * reconciles playlists: an empty service playlist receives ours, and a matching one replaces
     * ours so the service's current index and state show in the list. Last, a pending
     * AutoPlayTrack index, or else track 0 on a fresh launch, starts playing; with no playlist
     * yet, refreshPlaylistAdapter handles that when it arrives.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The later null checks cover a null from serviceRef.get().
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isServiceOnThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Makes trackIndex current in the local playlist; then, if the adapter has an item there and
     * the service is known, hands the playlist to the service and starts its PLAY action for that
     * index. trackTitleView is dropped so updatePlaybackUi fetches the new now-playing text. If
     * not yet bound it binds with the same intent, otherwise it refreshes the UI at once. Without
     * a service nothing starts, though the current index has moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent audioIntent =
                    new Intent(
                            audioService.getPlayAction(), null,
                            Radio180589.this, audioService.getClass());
            audioIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Cancels any lookup, stops blinking and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control buttons. Play sends the current index, or 0 without a playlist. Previous
     * and next go to the service when it holds this playlist, and otherwise move the local
     * playlist and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            Radio180589.this, audioService.getClass());
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            Radio180589.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            Radio180589.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            Radio180589.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio180589.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            Radio180589.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio180589.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else { // shuffleMode == ShuffleMode.SHUFFLE
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The intent carries only the filename; the playlist itself travels through the manager's
     * static slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent managePlaylistIntent = new Intent(
                "com.VeldeRel.Radio180589.PlaylistManager.action.SAVE",
                null,
                Radio180589.this,
                Radio180589_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180589_playlist.json");
        Radio180589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managePlaylistIntent);
    }

    /**
     * statusText is updated even when no view is found, so the text can be saved and restored. The
     * view is cached; playTrackAt and onStop null it to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view once and caches it; a missing view is skipped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Creates the list adapter on the first call, with this activity as click and context
     * listener, and afterwards only swaps in the current playlist. It scrolls to the first visible
     * row saved by savePlaybackState. With both playlist and service available it then settles any
     * pending start: the AutoPlayTrack index or track 0 starts only if the service is stopped, or
     * paused on another playlist, so playback already running is never interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {return;}
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter.ItemContextListener contextListener = this;
            AudioListAdapter.TrackClickListener clickListener = this;
            AudioListAdapter adapter = new AudioListAdapter(
                    this, clickListener, contextListener,
                    playlist, R.layout.audio_list_row_radio180589);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            int listIndex = mainPrefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean serviceOnThisPlaylist = false;
            // Example: with the service paused on another playlist and autoPlayTrack 2, track 2
            // plays; with the service playing anything, nothing starts. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                serviceOnThisPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceOnThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                serviceOnThisPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceOnThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named preferences file, separate from the per-activity file from getPreferences; it holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, commits it so
     * getPlaylistMode returns it for the next playlist built or loaded, and toasts the message
     * when non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences mainPrefs = getPrefs();
        if (mainPrefs != null) {
            SharedPreferences.Editor editor = mainPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set and the mode name committed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences mainPrefs = getPrefs();
        if (mainPrefs != null) {
            SharedPreferences.Editor editor = mainPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A saved mode name wins, and valueOf throws on a name that is not a ShuffleMode constant.
     * With nothing saved, it takes the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's folder, id and
     * modes, then starts the EXPAND action with the resource array ids, the filename and the
     * save-after-expanding flag. The finished list returns as PLAYLIST_EXPANDED, which stops the
     * animation started here; an ERROR_EXPANDING status stops it too.
     */
    private void expandPlaylist() {
        Intent managePlaylistIntent = new Intent(
                "com.VeldeRel.Radio180589.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio180589_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio180589/radio_playlist_635337_516441_180589";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio180589_PlaylistManager.setCurrentPlaylist(expander.build());
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio180589_track_files);
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio180589_track_titles);
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio180589_track_descriptions);
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio180589_track_types);
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180589_playlist.json");
        managePlaylistIntent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managePlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Pins the share item with its icon or removes it, and keeps the refresh item only when
     * needRefreshAction is set, starting an animation that was deferred through
     * startProgressWhenReady. The base class receives the inflater and menu with false as its last
     * argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; unhandled items, repeat items with no playlist, and both
     * shuffle items go to the base class, the shuffle ones after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves list position and player state before the expanded playlist replaces the
                // current one.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String message = "";
                // Share text: the service's now-playing text unless empty or equal to no_track,
                // plus the URI when the current item is shareable. Example: now playing Blue on a
                // shareable item gives listening_to with Blue, a space, then the URI. Without a
                // service track the playlist's current item is described, and empty text falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String songMessage = audioService.getNowPlayingText();
                    if (songMessage != null
                            && songMessage.length() > 0
                            && !songMessage.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, songMessage);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (message.length() > 0) {message += " ";}
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            Radio180589.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Collapses the refresh action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view to show progress; if the menu is not built yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Saves list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index, committed synchronously. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
            if (mainPrefs != null) {
                SharedPreferences.Editor editor = mainPrefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString(PREF_PLAYER_STATE, playerState);
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the instance as retained across a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connection it selects the shared cache file and prefetches this screen's cache file; on
     * disconnection it clears the binding flag and cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchFile("Radio180589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Background pass that brings cache states in line with the files on disk and the player; the
     * activity field must be set before execute. For each downloaded item it checks the cached
     * file when storage is available, starts queued downloads when allowed, turns stale PLAYING or
     * STREAMING entries into STOPPED, and marks the service's current item STREAMING, PLAYING or
     * PAUSED. Without a known AudioService only the file checks run. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180589 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean purgeOldFiles = NetworkPolicy.isStorageAvailable();
                boolean downloadQueuedFiles = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentListIsOnService =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = currentListIsOnService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean currentItemIsOnService = item.isSameAs(serviceItem);
                            boolean isDownloaded =
                                    activity.audioCacheService.isDownloaded(fileUrl);
                            if (isDownloaded) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fileUrl);
                                // An overwrite-marked item loses the mark when its file is gone;
                                // with storage unavailable fileIsAvailable stays false, so the
                                // mark is cleared then too.
                                if (cacheItem.overwrite) {
                                    boolean fileIsAvailable = false;
                                    if (purgeOldFiles) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath =
                                                    activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileIsAvailable = file.exists();
                                        }
                                    }
                                    if (!fileIsAvailable) {
                                        activity.audioCacheService.setItemOverwrite(fileUrl, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = false;
                                    if (purgeOldFiles) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath =
                                                    activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileIsAvailable = file.exists();
                                        }
                                    }
                                    if (fileIsAvailable) {
                                        activity.audioCacheService.setItemOverwrite(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download only when policy allows and the item is
                                // downloadable and not a stream. PLAYING or STREAMING entries that
                                // are not the service's current item revert to STOPPED.
                                if (downloadQueuedFiles && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!currentListIsOnService || !currentItemIsOnService)) {
                                    activity.audioCacheService.setItemStatus(
                                            fileUrl, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current item becomes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left as it is when stopped.
                            if (currentListIsOnService && currentItemIsOnService) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService.setItemStatus(
                                                fileUrl, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fileUrl, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            fileUrl, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isDownloaded =
                                    activity.audioCacheService.isDownloaded(fileUrl);
                            if (isDownloaded) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fileUrl);
                                if (cacheItem.overwrite) {
                                    boolean fileIsAvailable = false;
                                    if (purgeOldFiles) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath =
                                                    activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileIsAvailable = file.exists();
                                        }
                                    }
                                    if (!fileIsAvailable) {
                                        activity.audioCacheService.setItemOverwrite(fileUrl, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = false;
                                    if (purgeOldFiles) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath =
                                                    activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileIsAvailable = file.exists();
                                        }
                                    }
                                    if (fileIsAvailable) {
                                        activity.audioCacheService.setItemOverwrite(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        /**
         * Runs on the main thread; redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // Toggles the elapsed-time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view: blinkVisible starts false, so the first tick hides it, the
            // second shows it, and so on.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time text, then reposts itself after
     * PROGRESS_UPDATE_DELAY while the service is playing, so the chain ends on pause or stop. A
     * position of -1 shows 0:00. updatePlaybackUi removes pending runs before posting, keeping a
     * single chain, and onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int progress;
                String timeText;
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {

        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist. STATE_CHANGED
     * updates title, buttons, blink and progress for the new state and then redraws the list;
     * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED updates the title;
     * ERROR shows its message as the title. TRACK_CHANGED is received but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (!isServiceOnThisPlaylist()) {return;}
            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        i.getStringExtra("com.VeldeRel.extra.STATE");
                i.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be an exact PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows from Preparing on, and the blink stops with the
                        // time left visible.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing :
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped :
                        // Stopped resets progress and time, and clears the title unless it already
                        // reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default :
                        break;
                }
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                int progressValue = 0;
                String timeText;
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows that time.
                    progressValue = i.getIntExtra(
                            "com.VeldeRel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressValue);
                    timeText = TimeFormatter.format(progressValue);
                    setTimeText(timeText);
                } else {
                    progressValue = i.getIntExtra(
                            "com.VeldeRel.extra.SEEK_POSITION", 0);
                    timeText = TimeFormatter.format(progressValue);
                    setTimeText(timeText);
                }
            } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String titleString = i.getStringExtra(
                        "com.VeldeRel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped blanks the title, unless the title currently reads no_track, in which
                // case the new text replaces it.
                if (titleString != null && titleString.length() != 0) {
                    if (audioService != null
                            && audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleString = "";
                        }
                    }
                } else {
                    titleString = getString(R.string.no_track);
                }
                setTrackTitle(titleString);
            } else if (!"com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VeldeRel.broadcast.ERROR".equals(action)) {
                String message = i.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VeldeRel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons from the service, only while it holds this
     * playlist. The title is fetched only when no title view is cached, which playTrackAt and
     * onStop arrange by nulling it. While playing, the progress chain is restarted from scratch.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Binds the playback service unless bound or pending, binds the cache service if not bound,
     * and registers each local receiver whose field is null, then refreshes the UI from whatever
     * service reference is still held; the playback connection calls updatePlaybackUi again once
     * it arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackSource(this);
        // Bind to services
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService returns, so a repeat call before the connection
            // arrives does not bind again.
            serviceBindRequested = true;
            Intent serviceIntent =
                    new Intent("com.VeldeRel.audio.action.START",
                            null, Radio180589.this, AudioService.class);
            serviceIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, which onStop restores after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    // Restore state of current track from the service's playlist and hand the playlist to the service
    private void syncWithService(Playlist newPlaylist) {
        // When the service's index still points at its current item, that index carries over.
        // Otherwise the service's current item is searched in newPlaylist by object, then by URI:
        // found at 5, newPlaylist becomes current at 5, while -1 leaves it unchanged. A service
        // list that matches neither the current nor the new playlist returns early and keeps the
        // service on its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Player state is copied whenever the service has a playlist; a service with no
                // playlist still receives newPlaylist below.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Takes in playlists from the manager. LOADED and EXPANDED first decide whether the service
     * should follow, then adopt the manager's playlist with repeat OFF and the saved shuffle mode,
     * sync with the service and refresh the list. LOADED also saves the playlist and refreshes the
     * playback UI, while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, and
     * an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentListIsOnService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before playlist is replaced: true when the service has no playlist
                    // or holds the old one. It can only be true with a non-null audioService,
                    // which the later setPlaylist call relies on.
                    currentListIsOnService =
                            servicePlaylist == null
                                    || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist inMemoryPlaylist =
                        Radio180589_PlaylistManager.getCurrentPlaylist();
                if (inMemoryPlaylist != null) {
                    playlist = inMemoryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (currentListIsOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentListIsOnService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    currentListIsOnService =
                            servicePlaylist == null
                                    || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist inMemoryPlaylist =
                        Radio180589_PlaylistManager.getCurrentPlaylist();
                if (inMemoryPlaylist != null) {
                    playlist = inMemoryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    if (currentListIsOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.VeldeRel.Radio180589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VeldeRel.Radio180589.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = i.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing and the service
     * holds this playlist, play otherwise. Buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache task, unbinds both services, unregisters and nulls the receivers so onStart registers
     * them again, stops the progress chain, drops cached views and collapses the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio180589_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from services
        if (serviceBound || serviceBindRequested) {
            // Unbind when bound or pending. Both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch has no primary color; otherwise that color fills the controls
     * background. The accent argument is then passed to applyThemeColors as the color to apply.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        boolean hasToolbarColor = primaryColor != -1;
        if (hasToolbarColor) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Loads the content ad into its container when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable playlists only, refreshes ads and acts on the manager's last recorded status:
     * EXPANDED runs the expansion again and SAVED reloads the file with a max age of 86400000;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio180589_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes what onCreate reads back. The pending item is stored only when set, since onCreate
     * treats its absence as no lookup. The dialog's live scroll offset is captured only while it
     * is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(PREF_WAITING_FOR_TRACK_INFO,
                    pendingTrackItem);
        }
        outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PREF_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(PREF_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(PREF_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(PREF_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(PREF_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(PREF_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(PREF_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(PREF_STATUS_TEXT, statusText);
    }
}

/*
 * An activity that lists a station's tracks and controls playback of them. It binds to an audio
 * playback service and an audio cache service, and mirrors their state in play, pause and stop
 * buttons, a title line and an elapsed-time view. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by a playlist manager service, which reports back
 * through local broadcasts handled by PlaylistManagerReceiver. When the audio service connects,
 * the activity either gives it this playlist or adopts the service's matching copy, and it may
 * then auto-start a track. Binding and broadcast receivers are set up in onStart and released in
 * onStop, so every service call is guarded against a null service.
 */
package com.VeldeRel;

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

public class Radio180587 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private AudioService audioService;
    /**
     * Set true in onServiceConnected and cleared on disconnect and in onStop; together with
     * serviceStartRequested it decides whether onStart or playTrack must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
     * binding a second time while a bind is pending, and it lets onStop unbind a connection that
     * was registered but not yet connected.
     */
    private boolean serviceStartRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean restartingForConfig;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources have to go through the playlist manager. It decides whether
     * onStop saves the playlist file and whether onRestart reloads or re-expands it, and it is
     * kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView runs first with both a playlist and a service
     * consumes it and clears it, so track 0 is auto-played at most once.
     */
    private boolean autoStartPending;
    /**
     * Holds the refresh item only while needRefreshAction keeps it in the menu; null otherwise,
     * which makes showRefreshSpinner defer the spinner.
     */
    private MenuItem refreshMenuItem;
    private ActiveTask cacheStatusMonitor;
    /**
     * Last text passed to setTrackTitle, even when the view was missing; it is saved as
     * "StatusText" and restored into the title line in onCreate, and the Stopped handling compares
     * it with the no-track placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    /**
     * Records a spinner request made while refreshMenuItem was null; onCreateOptionsMenu replays
     * it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; the share paths
     * pass it to AppInfo.getAppName as the fallback text when no track text is available.
     */
    int stationIndex = -1;
    /**
     * These four flags pick the optional context-menu entries. With the values below, Share is the
     * only one added; the track-info entry is added whenever the row has an item.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    /**
     * Controls whether the toolbar share item is pinned as an action or removed from the options
     * menu.
     */
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop; while it runs it reads this activity's playlist and both
     * services.
     */
    private Radio180587.CacheSyncTask cacheSyncTask;
    /**
     * True while the track-info dialog (id 2) is open. onPrepareDialog skips filling the dialog
     * when it is false, and it is saved so recreation refills it.
     */
    boolean showingTrackInfo;
    /**
     * Keep a ringtone request alive across the permission rationale, the system permission prompt
     * and the write-settings screen. The type is the context-menu group 1, 2 or 3 rather than a
     * RingtoneManager constant, and -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Inflated in onCreateDialog(2) and filled on each onPrepareDialog(2); onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. showTrackInfo or the file-tag callback writes it,
     * onPrepareDialog reads it, and the instance state carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. It is parcelled into
     * the saved state, and onCreate treats its presence as the info dialog having been showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch currently running; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a live stream whose info fetch failed with code -1 or -3. isNewHtml returns false for
     * it, so a later request for the same stream skips the download and shows only the basic item
     * details.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource streamType;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing another toast.
     */
    private Toast toast;
    /**
     * Both colors start from the same constant. applyToolbarColors replaces accentColor with a
     * swatch or the toolbar text color, and derives derivedAccentColor from it.
     */
    private int accentColor;
    private int derivedAccentColor;
    /**
     * Flipped on each blinker tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so it posts to the thread that built the activity; dialog changes
     * triggered by the info callbacks go through it.
     */
    private final Handler handler;
    /**
     * Makes the elapsed time blink while playback is paused. It is started on the Paused state and
     * stopped on Playing, Preparing, Stopped and in onStop, which also leave the view visible.
     */
    private BlinkTimer blinker;
    /**
     * Once-a-second refresh of the seek bar and elapsed time; it reposts itself only while the
     * service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Track index from the launch extra "AutoPlayTrack", or -1. It takes priority over
     * autoStartPending and is cleared after the first auto-play attempt.
     */
    private int autoPlayTrackIndex;
    private int lastRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * The members initialised here are the ones that capture this activity in anonymous classes or
     * need a Handler, so they cannot be set in field declarations that are independent of the
     * instance.
     */
    public Radio180587() {
        this.streamType = PlaybackSource.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.derivedAccentColor = -536870913;
        this.blinkOn = false;
        this.handler = new Handler();
        // Each tick toggles the time view; before the view has been looked up the tick does
        // nothing, so blinking starts only after setElapsedTime or the Stopped handling has found
        // it.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Radio180587.this.currentTimeView != null) {
                    if(Radio180587.this.blinkOn) {
                        Radio180587.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio180587.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Radio180587.this.blinkOn = !Radio180587.this.blinkOn;
                }

            }
        });
        // Each run reads the service position, where -1 means no position and is shown as "0:00".
        // It then reposts itself a second later on the seek bar if there is one, otherwise on the
        // time view. Once playback stops it does not reschedule, so refreshPlaybackUi has to post
        // it again when playing resumes.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio180587.this.audioService != null) {
                    if(Radio180587.this.seekBar != null) {
                        // With a seek bar, the raw position, -1 included, goes to setProgress, and
                        // only the text is special-cased.
                        int position = Radio180587.this.audioService.getPosition();
                        if(position != -1) {
                            Radio180587.this.seekBar.setProgress(position);
                            Radio180587.this.setElapsedTime(TimeFormatter.format(position));
                        } else {
                            Radio180587.this.seekBar.setProgress(position);
                            Radio180587.this.setElapsedTime("0:00");
                        }

                        if(Radio180587.this.audioService.isPlaying()) {
                            Radio180587.this.seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        int position = Radio180587.this.audioService.getPosition();
                        if(position != -1) {
                            Radio180587.this.setElapsedTime(TimeFormatter.format(position));
                        } else {
                            Radio180587.this.setElapsedTime("0:00");
                        }

                        if(Radio180587.this.audioService.isPlaying()) {
                            Radio180587.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }

            }
        };
        this.autoPlayTrackIndex = -1;
        this.lastRotation = -1;
        // Connection to the audio service. Besides storing the service, it reconciles the two
        // playlists and performs any pending auto-play, because neither can happen before the
        // service exists.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The binder exposes the service through serviceRef; every later step checks
                // audioService for null rather than assuming the reference is filled.
                ServiceBinder binder = (ServiceBinder)serviceBinder;
                Radio180587.this.audioService = (AudioService)binder.serviceRef.get();
                Radio180587.this.serviceBound = true;
                // Redraws the title, time and buttons first, so a service that is already playing
                // this playlist is reflected immediately.
                Radio180587.this.refreshPlaybackUi();
                // Reconnecting to a service that is paused on this playlist restarts the blinking
                // that onStop stopped.
                if(Radio180587.this.audioService != null && Radio180587.this.isPlayingPlaylist() && Radio180587.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio180587.this.blinker != null) {
                    Radio180587.this.blinker.start();
                }

                // The service keeps its own playlist. If that playlist is non-empty and matches
                // ours, the activity adopts the service's instance, with its current index and
                // state, and pushes it into the adapter. A non-empty playlist that does not match
                // is left alone. An empty or missing one is replaced by ours.
                if(Radio180587.this.playlist != null && Radio180587.this.audioService != null) {
                    Playlist servicePlaylist = Radio180587.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio180587.this.playlist.matches(servicePlaylist)) {
                            Radio180587.this.playlist = servicePlaylist;
                            Radio180587.this.audioService.playerType = 3;
                            Radio180587.this.audioService.setAutoStart(false);
                            AudioListAdapter adapter = (AudioListAdapter)Radio180587.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio180587.this.audioService.setPlaylist(Radio180587.this.playlist);
                        Radio180587.this.audioService.playerType = 3;
                        Radio180587.this.audioService.setAutoStart(false);
                    }

                    // An explicit launch index wins over the plain auto-start of track 0. Both
                    // flags are cleared, so a later reconnect does not start playback again.
                    if(Radio180587.this.autoPlayTrackIndex >= 0) {
                        Radio180587.this.playTrack(Radio180587.this.autoPlayTrackIndex);
                        Radio180587.this.autoPlayTrackIndex = -1;
                        Radio180587.this.autoStartPending = false;
                    } else if(Radio180587.this.autoStartPending) {
                        Radio180587.this.playTrack(0);
                        Radio180587.this.autoStartPending = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio180587.this.serviceBound = false;
            }
        };
        // Connection to the cache service. On connect it selects one cache data file and
        // prefetches another, both by fixed names.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                ServiceBinder binder = (ServiceBinder)serviceBinder;
                Radio180587.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
                Radio180587.this.cacheBound = true;
                Radio180587.this.audioCacheService.selectFile("audio_cache.dat");
                Radio180587.this.audioCacheService.prefetchFile("Radio180587_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio180587.this.cacheBound = false;
                // Dropped with the connection because it is tied to the service that just went
                // away.
                Radio180587.this.cacheStatusMonitor = null;
            }
        };
    }

    /**
     * Builds the share line "title (album, artist, year) uri", leaving out empty parts and the
     * separators around them. Example: title "Song", empty album, artist "X", year "1999", no
     * shareable url gives "Song (X, 1999)". With an empty title only the uri is used. If nothing
     * is left the result is "" rather than the wrapped format string, so callers can fall back to
     * the station name.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;
                if(haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if(haveAlbum) {
                        title = title + itemAlbum;
                        if(haveArtist) {
                            title = title + ", " + itemArtist;
                        }

                        if(haveYear) {
                            title = title + ", " + itemYear;
                        }
                    } else if(haveArtist) {
                        title = title + itemArtist;
                        if(haveYear) {
                            title = title + ", " + itemYear;
                        }
                    } else if(haveYear) {
                        title = title + itemYear;
                    }

                    title = title + ")";
                }

                // The uri is appended only for items that report a shareable url; the space keeps
                // it apart from the title text.
                if(item.hasShareableUrl()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                listeningTo = title;
            } else {
                String itemUri = item.uri;
                if(itemUri != null && itemUri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return listeningTo.length() > 0 ? this.getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access. Without the storage permission
     * it either shows a rationale dialog whose OK requests the permission, or requests it
     * directly. Both requests use the group type as the request code, and
     * onRequestPermissionsResult finishes the job. With the permission granted it sets the sound
     * at once and clears the pending request.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio180587.this.pendingRingtoneType = -1;
                                Radio180587.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group type (1 to 3) and not a
                                // fixed number, because onRequestPermissionsResult picks the sound
                                // type from the code.
                                ActivityCompat.requestPermissions(Radio180587.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio180587.this.pendingRingtoneType);
                                break;
                            default:
                                Radio180587.this.pendingRingtoneType = -1;
                                Radio180587.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio180587.this.pendingRingtoneType = -1;
                        Radio180587.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps group types to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
            // alarm. Any other value sets nothing, but the pending request is still cleared.
            switch(ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing the allowed age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.VeldeRel.Radio180587.PlaylistManager.action.LOAD", null, this, Radio180587_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180587_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the running task and pending item before anything else, so the progress dialog's
     * cancel listener finds nothing to cancel. The dialog switch itself is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio180587.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity; the paths that have no stream
                    // details pass that exact object to get only the item's own title and
                    // description.
                    if(info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        Radio180587.this.trackInfoTitle = item.title;
                        // The stream's current song goes below the station title after a blank
                        // line, for example "Station" followed by the line separator twice and
                        // then "Song".
                        if(info.getSongTitle().length() > 0) {
                            Radio180587.this.trackInfoTitle = Radio180587.this.trackInfoTitle + line + line + info.getSongTitle();
                        }

                        String details = "";
                        // A non-zero status reads as online and zero as offline; the remaining
                        // lines fill the listener-count and bitrate format strings.
                        details = details + Radio180587.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        details = details + line + Radio180587.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        details = details + line + Radio180587.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        details = details + line + Radio180587.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        details = details + line + Radio180587.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        Radio180587.this.trackInfoShoutcast = details;
                        Radio180587.this.trackInfoArtist = "";
                        Radio180587.this.trackInfoAlbum = "";
                        Radio180587.this.trackInfoYear = "";
                    } else {
                        Radio180587.this.trackInfoTitle = item.title;
                        Radio180587.this.trackInfoShoutcast = "";
                        Radio180587.this.trackInfoArtist = "";
                        Radio180587.this.trackInfoAlbum = "";
                        Radio180587.this.trackInfoYear = "";
                    }

                    Radio180587.this.trackInfoDescription = item.description;
                    Radio180587.this.trackInfoScrollY = 0;
                    Radio180587.this.showingTrackInfo = true;
                    Radio180587.this.showDialog(2);
                    Radio180587.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Writes the shuffle mode to this activity's playlist and to the service's playlist, which may
     * be the same object. It is stored under PLAYLIST_MODE, which getPlaylistShuffleMode reads
     * before anything else, so the choice outlives the current playlist. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the stored mode is in place before the method
                // returns.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Pushes the repeat mode to the service and to this activity's playlist, then stores it under
     * REPEAT_MODE in the app-wide preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The flag is the playing state: callers pass isPlaying() or a fixed true or false. Pause is
     * shown only when it is true and the service holds this activity's playlist; in every other
     * case Play is shown. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean thisPlaylist = animate && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(thisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(thisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for a null uri and for the uri whose last info fetch failed, which onPrepareDialog
     * uses to skip a repeat download.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult matches that code and continues with
     * the storage-permission step; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio180587.this.pendingRingtoneType = -1;
                        Radio180587.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.VeldeRel"));
                        Radio180587.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio180587.this.pendingRingtoneType = -1;
                        Radio180587.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio180587.this.pendingRingtoneType = -1;
                Radio180587.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Empty or null text is ignored, so callers may pass an optional message unchecked.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * A swatch of -1 means none is available. In that case the toolbar theme's text color is used
     * if the theme resolves, otherwise the previous accentColor stays. The play, pause and stop
     * icons and the title and time texts are then tinted with the accent color.
     */
    private void applyToolbarColors(int swatchColor) {
        if(swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = swatchColor;
        }

        this.derivedAccentColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.derivedAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.accentColor);
        }

        ImageView image = (ImageView)this.findViewById(R.id.play);
        if(image != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the accent.
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)this.findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        image = (ImageView)this.findViewById(R.id.stop);
        if(image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failure shows its own long toast. The work itself is handed to
     * SetRingtoneService, whose result broadcasts SetRingtoneReceiver receives.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // The literal is the value Environment.getExternalStorageState() returns when storage is
        // mounted.
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the view up on first use and keeps it; onStop leaves this reference in place, unlike
     * the title view and seek bar.
     */
    private void setElapsedTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Selects the track on this activity's playlist, then starts the service's play action with
     * the index. The item comes from the adapter, so an index the adapter cannot resolve starts
     * nothing. Clearing trackTitleView makes refreshPlaybackUi take the service's now-playing text
     * again. If the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(trackIndex):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceStartRequested = true;
                // The bind is recorded as requested so onStart does not bind twice and onStop
                // still unbinds it.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and restored
     * regardless.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are mapped; 3 and every other value throw
     * IllegalArgumentException. setRingtone only passes the three mapped constants.
     */
    private String getRingtoneTypeName(int type) {
        int resourceID;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
        }

        return this.getString(resourceID);
    }

    /**
     * Gives "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The expander supplies folder, shuffle, repeat and owner settings and is
     * handed over through the manager's static current playlist. The spinner stays up until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.VeldeRel.Radio180587.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio180587_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio180587/radio_playlist_635337_516441_180587";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored shuffle choice is carried into the rebuilt list, while repeat is always reset
        // to OFF.
        expander.shuffleMode = this.getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expanded = expander.build();
        Radio180587_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180587_track_files);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180587_track_titles);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180587_track_descriptions);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180587_track_types);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180587_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. The scroll
     * position comes from "listIndex" in the activity preferences, written by savePlaybackState.
     * Any pending auto-play runs only when the service is stopped, or paused on a different
     * playlist, so a service that is playing is never interrupted. Both auto-play flags are
     * cleared whether or not a track starts.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio180587);
                this.recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads "stopped, or (paused and not the
                    // same playlist)". Example: service paused on this same playlist gives false
                    // || (true && false), and nothing starts.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                    this.autoStartPending = false;
                } else if(this.autoStartPending) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }

                    this.autoStartPending = false;
                }
            }
        }

    }

    /**
     * App-wide preference file for shuffle and repeat modes, distinct from getPreferences, which
     * is private to this activity and holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without it the mode comes from the current playlist, then
     * from the service, and otherwise SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if(modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
     * (-1). When there is a playlist, its player state and current index are stored as well. Runs
     * on pause and before a manual refresh.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Gate used throughout: true only when the service exists and its playlist matches this
     * activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android M, apps needed no special grant to change system settings, so the check is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     * This decides whether the ringtone entry is offered and whether setting a ringtone is
     * refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner.
     */
    private void showRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            // The menu is not created yet; show the spinner once it is.
            this.refreshSpinning = true;
        }

    }

    /**
     * The deferred-spinner flag is cleared even without a menu item, so a later
     * onCreateOptionsMenu does not start a spinner that is no longer wanted.
     */
    private void hideRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Acts only while the service holds this playlist. The title is taken from the service only
     * when the title view is not cached, so text set by broadcasts is not overwritten. While
     * playing, the progress chain is restarted.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null) {
            if(this.isPlayingPlaylist()) {
                if(this.audioService.hasTrack()) {
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.setElapsedTime(TimeFormatter.format(position));
                    } else {
                        this.setElapsedTime("0:00");
                    }

                    if(this.audioService.isPlaying() && this.currentTimeView != null) {
                        // Removing the callback before posting keeps a single one-second chain
                        // running, even when this is called several times.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setElapsedTime("0:00");
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to write it
     * to the JSON file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.VeldeRel.Radio180587.PlaylistManager.action.SAVE", null, this, Radio180587_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180587_playlist.json");
        Radio180587_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if(this.audioService != null && loadedPlaylist != null) {
            // With no service playlist, the loaded one is handed over as is.
            Playlist currentPlayingPlaylist = this.audioService.getPlaylist();
            if(currentPlayingPlaylist != null) {
                Playlist.initialize();
                // When the service already holds this activity's playlist, the index lookup is
                // skipped and only the player state is copied. When it holds a playlist that
                // matches neither, nothing changes.
                if(!currentPlayingPlaylist.isEqualTo(this.playlist)) {
                    if(!currentPlayingPlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item is the item being played.
                    // Otherwise the playing item is searched in the loaded list, first as an item
                    // and then by uri. An index that is still invalid leaves the loaded list's
                    // current index unchanged.
                    int trackIndex = currentPlayingPlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(currentPlayingPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentPlayingItem = this.audioService.getCurrentItem();
                        if(currentPlayingItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentPlayingItem);
                            if(trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(currentPlayingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if(loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state, so the list rows show playing or paused
                // correctly right after the swap.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }

    }

    @Override
    public final void onTrackClick(int id) {
        // Negative ids are ignored, so only real row positions start playback.
        if(id >= 0) {
            this.playTrack(id);
            String eventName = getAnalyticsEventName();
            String eventAction = this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Each entry's group id encodes the action and its item id carries the track index;
        // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
        // alarm and 4 share.
        if(this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem item = this.playlist.getItem(id);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int groupId;
            // The ringtone entry also needs telephony, matching the check setRingtone makes before
            // setting one.
            if(this.showRingtoneItem && this.hasTelephony()) {
                groupId = 1;
                menu.add(groupId, id, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationItem) {
                groupId = 2;
                menu.add(groupId, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmItem) {
                groupId = 3;
                menu.add(groupId, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareItem) {
                groupId = 4;
                menu.add(groupId, id, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio180587_activity_title);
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
        // The parent class names come from a string-array resource rather than code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeChecker with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Because the result code is not reliable for that screen, access is checked again
        // directly. On success the pending request moves on to the storage-permission step;
        // otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback bar. Play, pause and stop go to the service as start intents, and prev
     * and next do so too when the service plays this playlist. Shuffle and repeat update the
     * stored modes. Every branch tolerates a service that is not bound yet.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play always pushes this activity's playlist first, so pressing it switches
                    // the service away from any other playlist. It sends the current index, or 0
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    startIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    String eventName = getAnalyticsEventName();
                    String eventAction = this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    // With the service on another playlist, prev and next only move this
                    // playlist's index and redraw the list; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode rather
                // than the live playlist's, so both stay in step with the preference.
                if(this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode newRepeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(newRepeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without a track index (-1) go to the base class.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean handled = false;
            Intent analyticsIntent;
            int groupId;
            // Groups 1 to 3 set a sound: straight to the storage step when settings can be
            // written, otherwise through the write-settings request. Group 4 shares, group 6 opens
            // track info, and groups 11 to 19 arrive through the default branch. The method
            // returns true for every group it reaches, even when a flag blocks the action.
            switch(groupId = item.getGroupId()) {
                case 1:
                    if(this.showRingtoneItem) {
                        if(this.canWriteSettings()) {
                            // The group number itself becomes the pending ringtone type, later
                            // used as the permission request code.
                            this.checkStoragePermissionThenSet(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }

                        handled = true;
                    }
                    break;
                case 2:
                    if(this.showNotificationItem) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermissionThenSet(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }

                        handled = true;
                    }
                    break;
                case 3:
                    if(this.showAlarmItem) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermissionThenSet(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }

                        handled = true;
                    }
                    break;
                case 4:
                    if(this.showShareItem) {
                        analyticsIntent = null;
                        int errorId;
                        if(this.playlist != null) {
                            AudioItem listeningTo = this.playlist.getItem(itemId);
                            if(listeningTo != null) {
                                String subject = this.getListeningToText(listeningTo);
                                if(subject.length() == 0) {
                                    // If the item gives no share text, the station name is used,
                                    // for example "listening to" wrapped around the app name.
                                    String stationName = AppInfo.getAppName(this, this.stationIndex);
                                    subject = this.getString(R.string.listening_to, stationName);
                                }

                                analyticsIntent = new Intent("android.intent.action.SEND");
                                analyticsIntent.setType("text/plain");
                                analyticsIntent.putExtra("android.intent.extra.TEXT", subject);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if(analyticsIntent != null) {
                            this.startActivity(analyticsIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    // Cache and playback actions of the track list rows.
                    Intent intent;
                    // The item id is the track index for all these groups; group numbers outside
                    // 11 to 19 are passed to the base class.
                    switch(groupId) {
                        case 11:
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                // Download-then-play is offered only for downloadable items that
                                // are not live streams.
                                if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    // Separate ids from NotificationIds keep the play
                                    // PendingIntent and the nested playlist-load PendingIntent
                                    // from replacing each other.
                                    int pendingIntentID = NotificationIds.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String trackTitle = selectedItem.title;
                                    // The play intent names the track index, player type, playlist
                                    // id and manager prefix, and it carries a PendingIntent that
                                    // reloads the playlist file. This gives the service what it
                                    // needs to play after the download, even if this activity is
                                    // gone.
                                    intent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                                    if(currentPlaylist != null) {
                                        intent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    intent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180587_PlaylistManager.getPrefix());
                                    if(trackTitle != null && !trackTitle.isEmpty()) {
                                        intent.putExtra("com.VeldeRel.extra.TITLE", trackTitle);
                                    }

                                    Intent playlistLoadIntent = Radio180587_PlaylistManager.createLoadIntent(this, "Radio180587_playlist.json");
                                    intent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentID, intent, 0);
                                    if(pendingIntent != null) {
                                        handled = true;
                                        // A bound cache service takes the PendingIntent directly.
                                        // Otherwise a DOWNLOAD intent with autoplay set starts the
                                        // service and carries the same PendingIntent.
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.downloadFileI(selectedItem.uri, false, true, pendingIntent);
                                        } else {
                                            intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                                            intent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                                            intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    // Plain download without autoplay, through the bound service
                                    // or a DOWNLOAD start intent.
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.download(selectedItem.uri);
                                    } else {
                                        intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling a download needs the bound cache service; without it the
                            // entry does nothing.
                            if(this.playlist != null && this.audioCacheService != null) {
                                AudioItem trackItem = this.playlist.getItem(itemId);
                                if(trackItem != null) {
                                    this.audioCacheService.cancelDownload(trackItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            handled = true;
                            this.playTrack(itemId);
                            break;
                        case 16:
                            if(this.audioService != null && this.playlist != null) {
                                boolean stopOtherTrack = false;
                                // Pause, stop and reset act only when the chosen row is the
                                // current track of the playlist the service is playing; rows of
                                // other tracks are ignored.
                                if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    stopOtherTrack = true;
                                }

                                if(stopOtherTrack) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if(this.audioService != null && this.playlist != null) {
                                boolean stopOtherTrack = false;
                                if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    stopOtherTrack = true;
                                }

                                if(stopOtherTrack) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 18:
                            if(this.audioService != null && this.playlist != null) {
                                boolean stopOtherTrack = false;
                                boolean setHeadTrack = false;
                                if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    stopOtherTrack = true;
                                }

                                if(stopOtherTrack) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    // Resetting rewinds the playing track in the service and
                                    // zeroes the cached progress for the row. For a row that is
                                    // not playing, only the cached progress is reset. Either way
                                    // the list is redrawn so the row shows the new progress.
                                    this.audioService.resetTrack();
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                    }

                                    setHeadTrack = true;
                                } else if(this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                    setHeadTrack = true;
                                }

                                if(setHeadTrack) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null) {
                                    // Deletes the cached copy through the bound service, or
                                    // through a DELETE start intent when it is not bound.
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(selectedItem.uri);
                                    } else {
                                        intent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                                        this.startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }

                    if(handled) {
                        String eventName = getAnalyticsEventName();
                        String action = this.getActivityTitleForAnalytics();
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem contextItem = this.playlist.getItem(itemId);
                        if(contextItem != null) {
                            // The pending item is stored before showDialog(3), because
                            // onPrepareDialog(3) reads it to choose and start the right info
                            // fetch.
                            contextItem.type.isLiveStream();
                            this.pendingTrackItem = contextItem;
                            this.showDialog(3);
                        }
                    }
            }

            return true;
        }
    }

    /**
     * Sets up the controls and list, restores the saved dialog and status state, reads the launch
     * extras, then gets a playlist. A non-expandable list is built from resources right away. An
     * expandable one is requested from the manager unless a load is already running, in which case
     * the activity waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio180587_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if(stub != null) {
            // The stub is swapped for the radio controls layout; if inflation yields no view the
            // stub is hidden instead.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationIndex == -1) {
            this.stationIndex = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo;
        if(savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info fetch counts as the dialog showing, which makes the playlist load
            // below use a maximum age of 0.
            if(this.pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start of track 0 is armed only on a fresh launch not opened from a notification;
        // recreated activities and notification taps keep whatever is playing.
        this.autoStartPending = savedInstanceState == null && !fromNotification;
        if(!Radio180587_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180587_track_types, R.array.Radio180587_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Uses a maximum age of 86400000 ms, which is 24 hours, normally, and 0 when the
                // track-info dialog was showing before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !wasShowingTrackInfo?86400000L:0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio180587/radio_playlist_635337_516441_180587";
                // addTracks fills the expander from the four track resource arrays; the built
                // playlist is shown immediately without the manager.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio180587_track_files, R.array.Radio180587_track_titles, R.array.Radio180587_track_descriptions, R.array.Radio180587_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // When a load is already running, the first creation still decides whether the
                // list is expandable; a recreated activity keeps the values restored from its
                // saved state.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180587_track_types, R.array.Radio180587_track_files);
            }

            if(Radio180587_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager mgr = (WindowManager)this.getSystemService("window");
        Display display = mgr.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Starts with the theme's toolbar colors; onToolbarSwatchReady replaces them once a swatch
        // is known.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is an indeterminate
     * progress dialog shown while details are fetched. Both clear showingTrackInfo or the fetch
     * state when they end, so saved state does not reopen them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio180587.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio180587.this.showingTrackInfo = false;
                    }
                };
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener regularCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds a new one; if no task is stored, the cancel only closes the
                        // dialog.
                        if(Radio180587.this.infoTask != null) {
                            Radio180587.this.infoTask.cancel(true);
                            Radio180587.this.infoTask = null;
                            Radio180587.this.pendingTrackItem = null;
                            Radio180587.this.removeDialog(3);
                        }

                    }
                };
                progress.setOnCancelListener(regularCancelListener);
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share item to the toolbar or removes it. It keeps the refresh item only when needed
     * and starts the spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made while the menu was not yet built; showRefreshSpinner
            // clears the flag once it can expand the item.
            if(this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container when the base class signals a delayed
        // ad load.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the fetch so its callback does not try to open dialogs on a destroyed activity.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the entries handled here; everything else, and entries whose precondition
     * fails, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild so refreshPlaylistView can scroll
                // back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = getAnalyticsEventName();
                String action = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service, the share text is its now-playing text unless that
                // is the no-track placeholder, plus the item's shareable uri. Otherwise the text
                // comes from this playlist's current item. With neither, the station name is used.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningToText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = AppInfo.getAppName(this, this.stationIndex);
                    shareText = this.getString(R.string.listening_to, shareText);
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so after the mode change the base class
                // also sees the selection.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
        }

        return handled?true:super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives both leaving the screen and
        // recreation.
        this.savePlaybackState();
        this.restartingForConfig = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields: each optional section, with its heading and
     * divider, is shown only when its text is non-empty. Dialog 3 starts the fetch that suits the
     * pending item, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                // A missing or empty title shows the track_has_no_title text instead of a blank
                // line.
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                } else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Scrolling is posted because the new text has not been laid out yet; an
                        // immediate scrollTo would be limited to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio180587.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if(line != null) {
                    line.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Copied into a final local so the callbacks below keep the item even after the field
            // is cleared.
            final AudioItem trackItem = this.pendingTrackItem;
            if(trackItem != null) {
                String itemUri;
                // Live streams fetch stream details from their uri unless that uri failed before,
                // in which case only the item's own title and description are shown. Other items
                // read file tags from an asset or a remote file.
                if(trackItem.type.isLiveStream()) {
                    if(this.isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        LiveStreamInfoTask.DownloadListener callback = new LiveStreamInfoTask.DownloadListener() {
                            @Override
                            public final void onDownloaded(StreamInfo streamInfo) {
                                Radio180587.this.showTrackInfo(trackItem, streamInfo);
                            }
                            @Override
                            public final void onError(String html, int code) {
                                // Only codes -1 and -3 keep the uri as lastBadHtml.
                                if(code == -1 || code == -3) {
                                    Radio180587.this.lastBadHtml = html;
                                }
                            }
                        };
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callback);
                        this.infoTask = liveTask;
                        liveTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year; a null info blanks
                            // them, so values from a previous track are not shown.
                            Radio180587.this.infoTask = null;
                            Radio180587.this.pendingTrackItem = null;
                            Radio180587.this.removeDialog(3);
                            Radio180587.this.trackInfoTitle = trackItem.title;
                            Radio180587.this.trackInfoArtist = info != null ? info.artist : "";
                            Radio180587.this.trackInfoAlbum = info != null ? info.album : "";
                            Radio180587.this.trackInfoYear = info != null ? info.year : "";
                            Radio180587.this.trackInfoShoutcast = "";
                            Radio180587.this.trackInfoDescription = trackItem.description;
                            Radio180587.this.trackInfoScrollY = 0;
                            Radio180587.this.showingTrackInfo = true;
                            Radio180587.this.showDialog(2);
                        }
                    };
                    if(trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;

                        try {
                            itemUri = trackItem.uri;
                            String folder = this.playlist.folder;
                            String path;
                            // Asset paths are relative to the playlist folder when it is set; for
                            // example, folder "f" and uri "a.mp3" give "f/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + itemUri;
                            } else {
                                path = itemUri;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio180587.this.showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.infoTask = remoteTask;
                        itemUri = trackItem.uri;
                        remoteTask.execute(new String[]{itemUri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio180587.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu group types used by checkStoragePermissionThenSet.
     * A grant sets the matching RingtoneManager type for the pending track. The pending request is
     * cleared afterwards in every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED leads to a fresh expansion, SAVED to a reload with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio180587_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.restartingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when it exists,
     * and the dialog scroll offset only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a preference changed elsewhere takes effect when the user
        // returns.
        this.streamType = PodcastPreferences.getPlaybackSource(this);
        // Binds with a START action and player type 3; the bind is marked as requested first so a
        // second onStart before the connection arrives does not bind again.
        if(!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent startIntent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            // bindService reports whether binding began, so a failed bind leaves cacheBound false
            // and onStop does not unbind it.
            this.cacheBound = this.bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so start and stop stay paired.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio180587.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio180587.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180587.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio180587.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Redraws the playback bar immediately; if the service was already bound, its connection
        // callback will not fire again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist file unless the manager is still saving or expanding it, then cancels
        // the sync task, unbinds both services, unregisters the receivers and stops the timers.
        // The title view and seek bar are dropped so they are looked up again later.
        super.onStop();
        if(this.playlistExpandable && !Radio180587_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The connection is also unbound when only requested, because bindService registered it
        // even before it connected.
        if(this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The progress chain may be posted on either view, so both are cleared.
        if(this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        if(this.blinker != null) {
            this.blinker.stop();
            // The time view is forced visible, so a stop during the invisible half of a blink does
            // not leave it hidden.
            if(this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchToolbar, int swatchAccent) {
        // -1 means no toolbar swatch; the controls bar then keeps its background, while the accent
        // is still applied.
        if(swatchToolbar != -1) {
            this.toolbarColor = swatchToolbar;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // All of this activity's views, including the controls stub and the list, come from this
        // layout.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
     * one with repeat forced to OFF and the stored shuffle mode, is synced to the service and is
     * shown. A missing file triggers expansion from resources, and errors only affect the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean differentPlaylist = false;
                // The flag is true when the service has no playlist or holds one matching the
                // current playlist; only then is the new playlist also handed to the service after
                // the sync.
                if(Radio180587.this.audioService != null && (Radio180587.this.audioService.getPlaylist() == null || Radio180587.this.audioService.getPlaylist().matches(Radio180587.this.playlist))) {
                    differentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio180587.this.getPlaylistShuffleMode();
                Playlist serviceLoadedPlaylist = Radio180587_PlaylistManager.getCurrentPlaylist();
                if(serviceLoadedPlaylist != null) {
                    Radio180587.this.playlist = serviceLoadedPlaylist;
                    Radio180587.this.playlist.repeatMode = repeatMode;
                    Radio180587.this.playlist.shuffleMode = shuffleMode;
                    Radio180587.this.syncServicePlaylist(Radio180587.this.playlist);
                    Radio180587.this.refreshPlaylistView();
                    // A freshly loaded playlist is written straight back to the file, along with
                    // the modes just applied to it.
                    Radio180587.this.savePlaylistToFile();
                    if(differentPlaylist) {
                        Radio180587.this.audioService.setPlaylist(Radio180587.this.playlist);
                        Radio180587.this.audioService.playerType = 3;
                    }

                    Radio180587.this.refreshPlaybackUi();
                    // If the service turns out to be paused on this playlist, blinking resumes, as
                    // it does on connect.
                    if(Radio180587.this.audioService != null && Radio180587.this.isPlayingPlaylist() && Radio180587.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio180587.this.blinker != null) {
                        Radio180587.this.blinker.start();
                    }
                }
            } else if("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was found, so the playlist is rebuilt from the track resources.
                Radio180587.this.expandPlaylist();
            } else if("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean differentPlaylist = false;
                if(Radio180587.this.audioService != null && (Radio180587.this.audioService.getPlaylist() == null || Radio180587.this.audioService.getPlaylist().matches(Radio180587.this.playlist))) {
                    differentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio180587.this.getPlaylistShuffleMode();
                Playlist expandedPlaylist = Radio180587_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio180587.this.playlist = expandedPlaylist;
                    Radio180587.this.playlist.repeatMode = repeatMode;
                    Radio180587.this.playlist.shuffleMode = shuffleMode;
                    // The expanded playlist is not saved here because expandPlaylist asked the
                    // manager to save after expanding.
                    Radio180587.this.syncServicePlaylist(Radio180587.this.playlist);
                    Radio180587.this.refreshPlaylistView();
                    if(differentPlaylist) {
                        Radio180587.this.audioService.setPlaylist(Radio180587.this.playlist);
                        Radio180587.this.audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no expanded playlist is available.
                Radio180587.this.hideRefreshSpinner();
            } else if("com.VeldeRel.Radio180587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.VeldeRel.Radio180587.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; a name that is not one makes
                // valueOf throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio180587.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Receives the ring-tone service's success and error actions, registered in onStart; both are
     * received without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.VeldeRel.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Mirrors the audio service's broadcasts into the playback bar. Broadcasts are ignored unless
     * the service is playing this activity's playlist, so another playlist's events never change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio180587.this.isPlayingPlaylist()) {
                return;
            }

            if("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.VeldeRel.extra.STATE");
                int playerType = intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                // The STATE extra is the name of a PlaybackState constant and is parsed with
                // valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Paused:
                        // Paused shows Play and starts the blinking; Playing restarts the progress
                        // chain through refreshPlaybackUi, shows Pause and stops the blinking.
                        Radio180587.this.updatePlayPauseButtons(false);
                        if(Radio180587.this.blinker != null) {
                            Radio180587.this.blinker.start();
                        }
                        break;
                    case Playing:
                        Radio180587.this.refreshPlaybackUi();
                        Radio180587.this.updatePlayPauseButtons(true);
                        if(Radio180587.this.blinker != null && Radio180587.this.currentTimeView != null) {
                            Radio180587.this.blinker.stop();
                            Radio180587.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if(Radio180587.this.audioService != null) {
                            // Preparing takes the new now-playing text, shows Pause and resets the
                            // seek bar and time to zero before the track starts.
                            Radio180587.this.setTrackTitle(Radio180587.this.audioService.getNowPlayingText());
                        }

                        Radio180587.this.updatePlayPauseButtons(true);
                        if(Radio180587.this.blinker != null && Radio180587.this.currentTimeView != null) {
                            Radio180587.this.blinker.stop();
                            Radio180587.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio180587.this.seekBar != null) {
                            Radio180587.this.seekBar.setProgress(0);
                        }

                        Radio180587.this.setElapsedTime("0:00");
                        break;
                    case Stopped:
                        // Stopped looks up the seek bar, resets the position, shows Play and
                        // clears the title unless it already shows the no-track placeholder.
                        if(Radio180587.this.seekBar == null) {
                            Radio180587.this.seekBar = (SeekBar)Radio180587.this.findViewById(R.id.seekbar);
                        }

                        if(Radio180587.this.seekBar != null) {
                            Radio180587.this.seekBar.setProgress(0);
                        }

                        Radio180587.this.setElapsedTime("0:00");
                        Radio180587.this.updatePlayPauseButtons(false);
                        if(Radio180587.this.blinker != null && Radio180587.this.currentTimeView != null) {
                            Radio180587.this.blinker.stop();
                            Radio180587.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio180587.this.statusText != null && !Radio180587.this.statusText.equals(Radio180587.this.getString(R.string.no_track))) {
                            Radio180587.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect the new playing or
                // paused track.
                RecyclerView.Adapter adapter = Radio180587.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio180587.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows as the start of the
                    // track.
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    Radio180587.this.seekBar.setProgress(position);
                    Radio180587.this.setElapsedTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    Radio180587.this.setElapsedTime(TimeFormatter.format(position));
                }
            } else if("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Otherwise, while the service is
                // stopped and the title shows something other than the placeholder, the title is
                // blanked instead of showing stale text.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio180587.this.getString(R.string.no_track);
                } else if(Radio180587.this.audioService != null && Radio180587.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio180587.this.statusText != null && !Radio180587.this.statusText.equals(Radio180587.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Radio180587.this.setTrackTitle(nowPlayingText);
            } else if(!"com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.VeldeRel.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio180587.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of the cache records with the files on disk and with playback. The
     * activity field has to be set before execute, because doInBackground reads the playlist and
     * both services through it. The result reports whether any record changed, so the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio180587 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean postUpdate = false;
            Playlist taskPlaylist = this.activity.playlist;
            if(taskPlaylist != null && this.activity.audioCacheService != null) {
                boolean allowCaching = NetworkPolicy.isStorageAvailable();
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    // The current item is only considered when the service plays this playlist.
                    // Otherwise a placeholder item stands in, and since isPlayingItem is always
                    // combined with playingPlaylist, its matches have no effect.
                    boolean playingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if(playingPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int trackCount = this.activity.playlist.size();

                    // The loop checks for cancellation on every track, so onStop's cancel ends the
                    // scan early.
                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if(this.activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cached = this.activity.audioCacheService.getItem(itemUri);
                                boolean reCached;
                                // An overwrite flag survives only while caching is possible and
                                // its cached file still exists; otherwise the flag is cleared.
                                if(cached.overwrite) {
                                    reCached = false;
                                    if(allowCaching && this.activity.audioCacheService != null) {
                                        String fileID = cached.fileName;
                                        if(fileID != null && fileID.length() > 0) {
                                            File file = new File(this.activity.audioCacheService.getCachedPath(fileID));
                                            if(file.exists()) {
                                                reCached = true;
                                            }
                                        }
                                    }

                                    if(!reCached) {
                                        this.activity.audioCacheService.setItemOverwrite(itemUri, false);
                                        postUpdate = true;
                                    }
                                } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    reCached = false;
                                    if(allowCaching && this.activity.audioCacheService != null) {
                                        String fileID = cached.fileName;
                                        if(fileID != null && fileID.length() > 0) {
                                            File file = new File(this.activity.audioCacheService.getCachedPath(fileID));
                                            if(file.exists()) {
                                                reCached = true;
                                            }
                                        }
                                    }

                                    if(reCached) {
                                        this.activity.audioCacheService.setItemOverwrite(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    postUpdate = true;
                                }

                                // This reads the state loaded before the updates above, so a
                                // record just reset to NONE is still judged by its old state here.
                                CacheItem.CacheState cacheState = cached.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if(allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    postUpdate = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if(playingPlaylist && isPlayingItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    postUpdate = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    postUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no download or playback
                    // state is changed.
                    int trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem updatedItem = this.activity.playlist.getItem(i);
                        if(updatedItem != null) {
                            String itemUri = updatedItem.uri;
                            if(this.activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if(cacheItem.overwrite) {
                                    boolean markAsCached = false;
                                    if(allowCaching && this.activity.audioCacheService != null) {
                                        String fileID = cacheItem.fileName;
                                        if(fileID != null && fileID.length() > 0) {
                                            File file = new File(this.activity.audioCacheService.getCachedPath(fileID));
                                            if(file.exists()) {
                                                markAsCached = true;
                                            }
                                        }
                                    }

                                    if(!markAsCached) {
                                        this.activity.audioCacheService.setItemOverwrite(itemUri, false);
                                        postUpdate = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean markAsCached = false;
                                    if(allowCaching && this.activity.audioCacheService != null) {
                                        String fileID = cacheItem.fileName;
                                        if(fileID != null && fileID.length() > 0) {
                                            File file = new File(this.activity.audioCacheService.getCachedPath(fileID));
                                            if(file.exists()) {
                                                markAsCached = true;
                                            }
                                        }
                                    }

                                    if(markAsCached) {
                                        this.activity.audioCacheService.setItemOverwrite(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    postUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(postUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list untouched.
            if(!this.isCancelled() && update.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}

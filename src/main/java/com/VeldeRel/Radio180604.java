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

public class Radio180604 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Last non -1 swatch from onToolbarSwatchReady, painted as the background of the
     * music_controls view.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder's serviceRef when the player connection comes up and nulled in
     * onDestroy; binding is asynchronous, so every use checks for null.
     */
    private AudioService audioService;
    /**
     * This receiver and the ringtone and playlist receivers are created and registered in onStart
     * and unregistered and nulled in onStop; a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the boolean returned by bindService in onStart, is set again on connection and cleared
     * in onStop or on disconnect; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so its background pass does not keep running for a stopped
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of track-info dialog 2, inflated once in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children by id.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2's ScrollView. onSaveInstanceState captures it, onPrepareDialog
     * restores it by posting scrollTo, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below are the text sections of dialog 2; a null or empty value hides
     * that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3; it is saved in the bundle so a
     * restored activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Fetch that is running for pendingItem; cancelled when dialog 3 is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of a live stream whose info download returned null, or the string passed to
     * onError with code -3 or -1. Live-stream info is not fetched again for an item whose uri
     * equals it.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource track list needs expanding by the playlist manager; this gates the
     * load in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; once both the service and
     * the playlist are ready, the first track is played and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, whose action view serves as the spinner; null before the menu exists or
     * when refresh is removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before refreshItem existed, so onCreateOptionsMenu
     * can start it then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be shown; it is saved in the bundle and gates the filling of the
     * dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist; when it matches the service's playlist, the service's instance may
     * replace it so that both share the current index and state.
     */
    private Playlist playlist;
    private ActiveTask cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource of the app name, resolved once in onCreate and used for the share text when
     * no track text is available.
     */
    int appIconRes = -1;
    /**
     * Pending context-menu request: code 1, 2 or 3 (ringtone, notification, alarm) plus the
     * playlist index in pendingRequestType. Both are reset to -1 once the request completes or is
     * declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls; this initial value stays until applyThemeColor runs at the end of
     * onCreate.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound means connected; serviceBinding means bindService was called and the connection
     * may still be pending. onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-feature switches read by onCreateItemContextMenu and onContextItemSelected; with these
     * values only the share entry is added among the ringtone, notification, alarm and share
     * entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Phase of the blinking time text, toggled on each BlinkTimer tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posts from task callbacks run the dialog work on the thread
     * that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it is consumed
     * once by onServiceConnected or refreshAdapter and reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef, whose get() can return null, so
            // the null checks below are needed.
            Radio180604.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio180604.this.serviceBound = true;
            Radio180604.this.updateNowPlayingUi();
            // Restarts the blinking time text when the service is already paused on this playlist,
            // which is the case when the activity comes back during a pause.
            if (Radio180604.this.audioService != null && Radio180604.this.isPlayingThisPlaylist()
                    && Radio180604.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio180604.this.startBlinking();
            }
            // Reconciles playlists: if the service holds a non-empty playlist that matches, its
            // instance is adopted here and given to the adapter so index and state are shared; if
            // the service has none or an empty one, this playlist is handed over. A non-empty,
            // non-matching service playlist is left alone.
            if (Radio180604.this.playlist != null && Radio180604.this.audioService != null) {
                Playlist servicePlaylist = Radio180604.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio180604.this.playlist.matches(servicePlaylist)) {
                        Radio180604.this.playlist = servicePlaylist;
                        // Sets the service's playerType to 3, the same value every request in this
                        // class sends as PLAYER_TYPE, and turns auto start off before any play
                        // request is made.
                        Radio180604.this.audioService.playerType = 3;
                        Radio180604.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio180604.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio180604.this.audioService.setPlaylist(Radio180604.this.playlist);
                    Radio180604.this.audioService.playerType = 3;
                    Radio180604.this.audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over the generic first-track
                // auto-play, and the return skips that branch; playTrack hands this playlist to
                // the service, so this also switches a service that was on another playlist.
                if (Radio180604.this.autoPlayTrack >= 0) {
                    Radio180604.this.playTrack(Radio180604.this.autoPlayTrack);
                    Radio180604.this.autoPlayTrack = -1;
                    Radio180604.this.autoPlayPending = false;
                    return;
                }
                if (Radio180604.this.autoPlayPending) {
                    Radio180604.this.playTrack(0);
                    Radio180604.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio180604.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Radio180604.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio180604.this.cacheBound = true;
            // Points the cache service at its fixed data file and prefetches this activity's own
            // cache file as soon as it connects.
            Radio180604.this.cacheService.selectFile("audio_cache.dat");
            Radio180604.this.cacheService.prefetchFile("Radio180604_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio180604.this.cacheBound = false;
            // The disconnect clears both the bound flag and cacheLoader.
            Radio180604.this.cacheLoader = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible to mark a paused track;
     * stopBlinking stops the timer and forces the text back to visible, so a stop during an
     * invisible phase does not leave it hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio180604.this.timeCurrentView != null) {
                TextView textView;
                int visibility;
                if (Radio180604.this.blinkState) {
                    textView = Radio180604.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Radio180604.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio180604.this.blinkState = !Radio180604.this.blinkState;
            }
        }
    });
    /**
     * Polls the service's position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop; onStop also removes it from both
     * possible hosts.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio180604.this.audioService != null) {
                if (Radio180604.this.seekBar != null) {
                    int position = Radio180604.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        Radio180604.this.seekBar.setProgress(position);
                        Radio180604.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio180604.this.seekBar.setProgress(position);
                        Radio180604.this.setTimeText("0:00");
                    }
                    if (Radio180604.this.audioService.isPlaying()) {
                        Radio180604.this.seekBar.postDelayed(Radio180604.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the time view hosts the
                // repost.
                int position = Radio180604.this.audioService.getPosition();
                if (position != -1) {
                    Radio180604.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio180604.this.setTimeText("0:00");
                }
                if (Radio180604.this.audioService.isPlaying()) {
                    Radio180604.this.timeCurrentView.postDelayed(Radio180604.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". When shouldShareUrl() is true, " " plus the url is appended. An item
     * without a title shares just its url. A null item, or one with neither, yields "", so the
     * callers fall back to the app name.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists. For example,
                // title "Song" with artist "A" and album "B" gives "Song (A, B)", and with only
                // year "2001" gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Here the title is already non-empty, so a shareable uri is always separated from
                // it by one space.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The code and index are stored first because the rationale dialog and
     * onRequestPermissionsResult run later and read them from the fields.
     */
    private void checkStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        // When storage is already granted, the action runs at once and the pending fields are
        // cleared below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirm dialog is shown first. OK requests
            // the permission with the stored code, and Cancel or dismissing the dialog drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio180604.this.pendingRequestCode = -1;
                                Radio180604.this.pendingRequestType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio180604.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio180604.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio180604.this.pendingRequestCode = -1;
                                Radio180604.this.pendingRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio180604.this.pendingRequestCode = -1;
                        Radio180604.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // Without a rationale, the request goes straight to the system;
            // onRequestPermissionsResult receives the same request code and takes the index from
            // pendingRequestType.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 match context-menu groups 1, 2 and 3 and select the ringtone,
        // notification or alarm sound type.
        switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge as
     * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.VeldeRel.Radio180604.PlaylistManager.action.LOAD", null, this,
                Radio180604_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180604_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, so the dialog
     * calls run on the handler's thread whatever thread the download listener calls from.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 makes the next showDialog(3) build a fresh progress
                    // dialog, and removal comes before showing dialog 2 so the two never appear
                    // together.
                    Radio180604.this.removeDialog(3);
                    Radio180604.this.applyTrackInfo(item, trackInfo);
                    Radio180604.this.trackInfoScrollY = 0;
                    Radio180604.this.showingTrackInfo = true;
                    Radio180604.this.showDialog(2);
                    Radio180604.this.isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * The mode is written to this playlist, to the service's playlist (which may be a different
     * object), and to the PLAYLIST_MODE preference that getPlaybackMode reads first. The toast
     * shows only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stores the enum name; getPlaybackMode restores it with valueOf, so renaming a
                // ShuffleMode constant breaks reading an older saved value.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through setRepeatMode. The REPEAT_MODE value
     * stored here is not read back in this class, and playlists installed by
     * PlaylistManagerReceiver get OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * trackInfo is compared against StreamInfo.empty() by reference, so only that instance or null
     * counts as "no info". A song title is placed below the item title after two line separators.
     * Artist, album and year are always blanked, so those sections stay hidden in dialog 2.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            // Uses the platform line separator so the song title sits two lines below the item
            // title.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // Builds five lines: online or offline (a non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // by its own string resource.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, whatever stream info arrived.
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument, and the
     * back key or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing and its playlist matches this one; in every
     * other case play is shown, so playback of another playlist shows this screen as idle.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the file name through the cache service's path and checks the file on disk; false
     * when the cache service is unbound or the name is null or empty.
     */
    private boolean fileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null uri returns false, so a live stream without a uri gets empty info instead of a
     * download.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Needed before API 23's write-settings step: OK opens the system screen for this package with
     * request code 50, and onActivityResult continues into checkStoragePermission when access was
     * granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio180604.this.pendingRequestCode = -1;
                        Radio180604.this.pendingRequestType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.VeldeRel"));
                        Radio180604.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio180604.this.pendingRequestCode = -1;
                        Radio180604.this.pendingRequestType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio180604.this.pendingRequestCode = -1;
                Radio180604.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing the current track. If the
     * service's playlist equals the old one, only its state is copied; otherwise the new list must
     * match the service's, or the method returns and the service keeps what it plays.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. For example, if the service is on X at index -1 and X
                    // is at 4 in the new list, index 4 is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state lets the adapter and savePreferences see whether the track is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created once with empty text,
     * then its text is replaced and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the text color of the toolbar theme is used; any other value is used as
     * given. If no toolbar theme resolves, the previous primaryColor stays.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The accent starts as the primary color and is replaced by the toolbar theme's accent
        // when that theme exists; it is not applied to any view here.
        accentColor = this.primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape but replaces its color with the tint.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone support when the type is a ringtone. Each failure shows a long toast, and
     * success hands item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A ringtone needs telephony, so devices without a phone radio are refused;
                    // notification and alarm sounds are not checked.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily and cached; if the layout has none, the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The index is set on this playlist before the service receives it, so the service starts from
     * that track. Nothing happens when the adapter has no item at the index or the service is
     * unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi set the status text again,
            // because it does so only when this view is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and
            // onServiceConnected refreshes the UI when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still
     * preserves it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the alarm, ringtone and notification types have names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Returns "radio_event", built from a lower-cased literal.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist shell (folder, modes, owner class) into the manager's static loaded
     * slot before starting the service, then asks it to fill the shell from the four track
     * resource arrays and save the result as JSON. Completion comes back as PLAYLIST_EXPANDED, or
     * an ERROR broadcast with status ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.VeldeRel.Radio180604.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio180604_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio180604/radio_playlist_635337_516441_180604";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio180604_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180604_track_files);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180604_track_titles);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180604_track_descriptions);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180604_track_types);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180604_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created once with this activity as its click and context-menu listener; after
     * that, only the playlist is swapped in. The list then scrolls to the position that
     * savePreferences stored in the activity-private preferences.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180604));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits until both the playlist and the service exist; while the service is
        // null, both flags stay set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Evaluates as stopped, or paused on another playlist, so a track that is playing
                // or paused on this list is never restarted. For example, with the service paused
                // on this same playlist nothing plays, but the flag is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins, then this playlist's mode, then the service's, and SEQUENTIAL is
     * used only when none of them exists. valueOf throws if the saved name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Runs only once the layout manager exists. The first completely visible row is stored as
     * listIndex, with -1 (no row fully visible) saved as 0, and the playlist's player state and
     * current index are stored as well.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Both references must be set and the service's playlist must match this one; this is the gate
     * for every playback-driven UI update.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M no separate write-settings grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean progressWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * The seek bar is looked up lazily, then progress and time text are set to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the spinner when the item exists and always clears the deferred request, so a
     * later menu creation does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The status text is set only when the
     * cached title view is null, which is the case after onStop or playTrack cleared it.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps a single progress loop running
                    // even when this method is called several times.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE request, and the
     * manager writes it to the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VeldeRel.Radio180604.PlaylistManager.action.SAVE", null, this,
                Radio180604_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180604_playlist.json");
        Radio180604_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices are ignored, so a row without an adapter position does not start
        // playback.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Menu group ids (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) are what
        // onContextItemSelected dispatches on, and the item id carries the playlist index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone support, matching the check that setAsRingtone
            // makes later.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180604_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the result of the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is ignored; the grant is checked again
        // with canWriteSettings, and on success the stored request moves on to the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service first, so pressing play here
                // switches the service away from any other playlist and starts from the current
                // index or 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // this playlist's cursor moves and the list is redrawn, with no sound started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, and SEQUENTIAL goes to
                // SHUFFLE.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so it goes straight to the superclass.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                menuGroups:
                switch (groupId) {
                    // Groups 1 to 3 first need write-settings access and then storage permission;
                    // each step either runs now or leaves the request pending in the fields for
                    // its callback.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share uses the item's listening text and falls back to the app name when
                    // that text is empty; a missing playlist or item shows an error toast instead
                    // of sending.
                    case 4:
                        if (shareEnabled) {
                            int messageRes;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    String listeningText = getListeningText(item);
                                    String shareText = listeningText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes))
                                            : listeningText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageRes = R.string.error_no_playlist;
                                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Groups 11 to 19 are not added by onCreateItemContextMenu in this class.
                        // Plain break statements in this inner switch fall through to the
                        // analytics calls and return true, while break menuGroups leaves the outer
                        // switch and returns true at the end.
                        switch (groupId) {
                            // Download-then-play: builds a PLAY intent for AudioService carrying
                            // index, player type, playlist id, manager prefix, title and a pending
                            // load intent for the playlist file, and wraps it so the download can
                            // start playback when it finishes.
                            case 11:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets a new request code from
                                        // NotificationIds.next(), so two downloads do not resolve
                                        // to the same PendingIntent and overwrite each other's
                                        // extras.
                                        int requestCode = NotificationIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio180604_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.VeldeRel.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio180604_PlaylistManager.createLoadIntent(this,
                                                "Radio180604_playlist.json");
                                        playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent with the autoplay extras starts
                                            // the cache service.
                                            if (cacheService != null) {
                                                cacheService.downloadFileI(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Plain download without playback, handled directly by the bound
                            // service or through a DOWNLOAD intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(item.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling needs the bound cache service; without it the group does
                            // nothing and still reports handled.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only when the item is the current index of the
                            // playlist the service is playing, so they cannot affect another
                            // playlist's track.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Resets saved progress: for the current track of the service's
                            // playlist the service also resets the track, for any other item only
                            // the cached progress is set to 0; the list is redrawn when something
                            // changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetTrack();
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deletes the item's cached file, through the bound service or a
                            // DELETE intent when unbound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    // Storing the item before showDialog(3) lets onPrepareDialog read it and start
                    // the matching info fetch.
                    pendingItem = item;
                    showDialog(3);
                }
            }
            // Every path that reaches here, including groups whose conditions failed, reports the
            // item as handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio180604_activity_title);
        // Inflates the radio controls into the stub; with the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        // The list is configured before the bundle and playlist are handled, because
        // refreshAdapter below needs recyclerView and layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconRes == -1) {
            appIconRes = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores dialog and status state; trackInfoPending becomes true when dialog 2 was
        // showing or a fetch for dialog 3 was in progress.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track happens only on a fresh launch that did not come from a
        // notification.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from its saved file with a
        // maximum age of 86400000 ms, or 0 while track-info state is being restored; a
        // non-expandable list is built directly from the resource arrays and shown at once.
        if (!Radio180604_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio180604_track_types, R.array.Radio180604_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio180604/radio_playlist_635337_516441_180604";
                Playlist.PlaylistExpander withTracks = playlistExpander.addTracks(this, R.array.Radio180604_track_files,
                        R.array.Radio180604_track_titles, R.array.Radio180604_track_descriptions,
                        R.array.Radio180604_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaybackMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; a fresh start
            // only recomputes whether the list is expandable, and a running expansion shows the
            // spinner.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio180604_track_types,
                        R.array.Radio180604_track_files);
            }
            if (Radio180604_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColor take the text color of the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Managed dialogs are built once per id until removeDialog; onPrepareDialog fills
                // them on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio180604.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio180604.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the dialog so the next request rebuilds it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio180604.this.trackInfoTask != null) {
                            Radio180604.this.trackInfoTask.cancel(true);
                            Radio180604.this.trackInfoTask = null;
                            Radio180604.this.pendingItem = null;
                            Radio180604.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share shows as an always-visible action with its own icon when shareAsAction is set;
        // otherwise it is removed from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for lists that can be refreshed; a spinner requested before the
        // menu existed is started now that refreshItem is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch and stops the blink timer so neither calls back into a destroyed
        // activity, then drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stores the list position before expanding, because the expanded playlist replaces
            // the adapter's data and refreshAdapter scrolls back to the stored position.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a track on the service, the text is the listening_to phrase for the now-playing
            // text (skipped when it equals no_track), followed by the current item's uri after a
            // space when it is shareable. Otherwise the current item of this playlist is used, and
            // the app name when both are empty.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items return false after changing the mode, so the item also goes to
            // the superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so refreshAdapter can restore it.
        savePreferences();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each section
        // shows its heading, divider and text only when its string is non-empty, and a missing
        // title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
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
                        // The scroll position is restored in a posted runnable, so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio180604.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem: live streams through LiveStreamInfoTask,
            // assets through AssetInfoTask, and other items through RemoteInfoTask. Without a
            // pending item, such as after a restore with nothing outstanding, the progress dialog
            // is removed on the next handler turn.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBad7Html is not downloaded again; its dialog shows
                    // StreamInfo.empty(), which applyTrackInfo treats as having no stream details.
                    if (isDifferentFromLast(item.uri)) {
                        this.pendingItem = item;
                        LiveStreamInfoTask.DownloadListener liveListener = new LiveStreamInfoTask.DownloadListener() {
                            @Override
                            public void onDownloaded(StreamInfo trackInfo) {
                                // A null result records the uri, so later requests for this stream
                                // skip the download.
                                if (trackInfo == null) {
                                    Radio180604.this.lastBad7Html = item.uri;
                                }
                                Radio180604.this.showTrackInfo(item, trackInfo);
                            }
                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 record the string; this listener does not
                                // remove dialog 3 or clear the task.
                                if (code == -3 || code == -1) {
                                    Radio180604.this.lastBad7Html = html;
                                }
                            }
                        };
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(liveListener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // The file's tags fill artist, album and year; title and description are
                        // the item's, as when the file cannot be read.
                        trackInfoTask = null;
                        Radio180604.this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio180604.this.removeDialog(3);
                                    Radio180604.this.applyTrackInfo(item, null);
                                    if (trackInfo != null) {
                                        Radio180604.this.trackInfoArtist = trackInfo.artist;
                                        Radio180604.this.trackInfoAlbum = trackInfo.album;
                                        Radio180604.this.trackInfoYear = trackInfo.year;
                                    }
                                    Radio180604.this.trackInfoScrollY = 0;
                                    Radio180604.this.showingTrackInfo = true;
                                    Radio180604.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        // Asset paths are the playlist folder joined to the item uri with "/", or
                        // the uri alone when the folder is null or empty.
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio180604.this.removeDialog(3);
                                    Radio180604.this.applyTrackInfo(item, null);
                                    Radio180604.this.trackInfoScrollY = 0;
                                    Radio180604.this.showingTrackInfo = true;
                                    Radio180604.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio180604.this.removeDialog(3);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code matches the one set by checkStoragePermission; the action runs only if
        // the first result is a grant, and an empty result array (an interrupted request) does
        // nothing. The pending fields are always cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. An EXPANDED status expands again, SAVED reloads
        // a file at most 86400000 ms old, and any other status leaves the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio180604_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only when a fetch is outstanding; onCreate treats its presence
        // as a reason to restore dialog 3.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);
        // Binds AudioService with a START intent unless a binding is connected or pending;
        // onServiceConnected then takes the service reference and reconciles playlists.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores the boolean returned by bindService, so a bind that fails leaves the flag
            // false and onStop does not unbind.
            cacheBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All three receivers are registered with the LocalBroadcastManager, so only
            // broadcasts sent inside this app reach them.
            IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180604.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Has no effect until the service connects; onServiceConnected calls it again then.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so this request does not
        // overlap one that is running.
        if (playlistExpandable && !Radio180604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that is still pending is unbound as well, which cancels it before it connects.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress runnable may be posted on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping these cached views makes the next lookups search again and makes
        // updateNowPlayingUi set the status text again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        // A swatch of -1 leaves the background unchanged, while controlColor always goes to
        // applyThemeColor, where -1 means the toolbar theme's text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VeldeRel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new list to the service is decided before this.playlist is
                // replaced: only when the service has no playlist or its playlist matches the old
                // one.
                boolean reattach = false;
                if (Radio180604.this.audioService != null && (Radio180604.this.audioService.getPlaylist() == null
                        || Radio180604.this.audioService.getPlaylist().matches(Radio180604.this.playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = Radio180604.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio180604_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets repeat OFF and the saved shuffle mode, is reconciled
                    // with the service, shown, and written back to the playlist file.
                    Radio180604.this.playlist = loadedPlaylist;
                    Radio180604.this.playlist.repeatMode = repeatMode;
                    Radio180604.this.playlist.shuffleMode = playbackMode;
                    Radio180604.this.syncServicePlaylist(Radio180604.this.playlist);
                    Radio180604.this.refreshAdapter();
                    Radio180604.this.savePlaylist();
                    if (reattach) {
                        Radio180604.this.audioService.setPlaylist(Radio180604.this.playlist);
                        Radio180604.this.audioService.playerType = 3;
                    }
                    Radio180604.this.updateNowPlayingUi();
                    // Starts the blinking time text if the service is paused on this newly
                    // installed list.
                    if (Radio180604.this.audioService != null && Radio180604.this.isPlayingThisPlaylist()
                            && Radio180604.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio180604.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved file, so the list is built again from the resource arrays.
            if ("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio180604.this.expandPlaylist();
                return;
            }
            // Same installation as PLAYLIST_LOADED without a save, since expandPlaylist asked the
            // manager to save after expanding. The spinner stops even when no playlist was
            // returned.
            if ("com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = false;
                if (Radio180604.this.audioService != null && (Radio180604.this.audioService.getPlaylist() == null
                        || Radio180604.this.audioService.getPlaylist().matches(Radio180604.this.playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = Radio180604.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio180604_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio180604.this.playlist = loadedPlaylist;
                    Radio180604.this.playlist.repeatMode = repeatMode;
                    Radio180604.this.playlist.shuffleMode = playbackMode;
                    Radio180604.this.syncServicePlaylist(Radio180604.this.playlist);
                    Radio180604.this.refreshAdapter();
                    if (reattach) {
                        Radio180604.this.audioService.setPlaylist(Radio180604.this.playlist);
                        Radio180604.this.audioService.playerType = 3;
                    }
                }
                Radio180604.this.stopRefreshSpinner();
                return;
            }
            if (!"com.VeldeRel.Radio180604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VeldeRel.Radio180604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back with valueOf, which throws for an unknown name;
                // only ERROR_EXPANDING changes the UI, by stopping the spinner.
                String statusName = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio180604.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so playback of another list never
            // repaints this screen.
            if (!Radio180604.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.VeldeRel.extra.STATE");
                intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing text and the pause button and zeroes the
                // progress; Stopped resets everything and blanks the status unless it already
                // shows no_track; Playing restarts the progress loop; Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio180604.this.audioService != null) {
                            Radio180604.this.setStatusText(Radio180604.this.audioService.getNowPlayingText());
                        }
                        Radio180604.this.updatePlayPauseButtons(true);
                        Radio180604.this.stopBlinking();
                        if (Radio180604.this.seekBar != null) {
                            Radio180604.this.seekBar.setProgress(0);
                        }
                        Radio180604.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio180604.this.resetProgress();
                        Radio180604.this.updatePlayPauseButtons(false);
                        Radio180604.this.stopBlinking();
                        if (Radio180604.this.statusText != null
                                && !Radio180604.this.statusText.equals(Radio180604.this.getString(R.string.no_track))) {
                            Radio180604.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Radio180604.this.updateNowPlayingUi();
                        Radio180604.this.updatePlayPauseButtons(true);
                        Radio180604.this.stopBlinking();
                        break;
                    case Paused:
                        Radio180604.this.updatePlayPauseButtons(false);
                        Radio180604.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the rows after every state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = Radio180604.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio180604.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    Radio180604.this.seekBar.setProgress(position);
                    Radio180604.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                Radio180604.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and the status does not show no_track blanks the status instead; for
                // example, a late title after a stop clears the line.
                if (text != null && text.length() != 0) {
                    if (Radio180604.this.audioService != null
                            && Radio180604.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio180604.this.statusText != null
                            && !Radio180604.this.statusText.equals(Radio180604.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio180604.this.getString(R.string.no_track);
                }
                Radio180604.this.setStatusText(text);
                return;
            }
            // TRACK_CHANGED is ignored here; ERROR shows its message in the status line when one
            // is present.
            if (!"com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VeldeRel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio180604.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of each playlist item with the files on disk and with the
     * service's playback state in the background, and returns whether anything changed so
     * onPostExecute can redraw the list. It reads the activity's fields through owner.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180604 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.cacheService != null) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another playlist, current is AudioItem.empty(), so no
                    // item is treated as current.
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked on each iteration, so cancelling in onStop ends the
                    // loop after the current item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A record flagged overwrite loses the flag when storage is
                                // unavailable or its file is gone; an unflagged DOWNLOADED record
                                // gets the flag when the file exists and is reset to NONE when it
                                // does not.
                                if (cacheItem.overwrite) {
                                    if (!(storageAvailable && owner.fileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemOverwrite(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.fileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemOverwrite(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the policy allows it
                                // and the item is a downloadable non-live track; an item still
                                // marked PLAYING or STREAMING that is not the service's current
                                // item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; in any other state
                            // it is skipped.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk reconciliation runs; playback states are
                    // left untouched.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.overwrite) {
                                    if (storageAvailable && owner.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemOverwrite(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.fileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemOverwrite(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The flag is boxed for the untyped AsyncTask result and unboxed by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

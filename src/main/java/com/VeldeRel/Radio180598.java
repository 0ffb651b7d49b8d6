/*
 * Shows a list of radio tracks with play, pause and stop controls, and drives playback through a
 * bound audio service, a bound cache service and a playlist manager service. The playlist is
 * either built at once from resource arrays or requested from the playlist manager, which answers
 * through local broadcasts that replace the shared playlist field and re-sync the audio service.
 * onCreate builds the views and asks for the playlist; onStart binds both services and registers
 * the receivers; onStop saves, unbinds and unregisters. The connection callback and refreshAdapter
 * both handle any pending auto-play request. Context menus and two managed dialogs cover track
 * info, sharing, downloads and the permission steps before setting a ringtone, notification or
 * alarm sound.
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

/**
 * Activity that lists the radio tracks and controls their playback.
 */
public class Radio180598 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can still
     * point at the service after unbinding in onStop.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound;
    /**
     * Used directly by the context menu and the sync task once connected; until then those callers
     * send intents to the cache service instead.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart, so it becomes true when the bind is
     * accepted, before cacheService itself arrives.
     */
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered, which lets onStart register once and
     * onStop unregister exactly what was registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created on first use and then reused, so a new message replaces the text of the toast on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop so its background pass stops with the visible activity.
     */
    private Radio180598.CacheSyncTask cacheSyncTask;

    /**
     * These flags gate which context menu entries are added and whether the matching handlers in
     * onContextItemSelected act; shareMenuShown decides whether the toolbar Share item is kept.
     */
    private boolean shareMenuShown = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved and restored with the instance so a
     * recreated dialog returns to the same place.
     */
    int trackInfoScrollY;

    /**
     * These six strings hold the text of the track info dialog. They are written by showTrackInfo
     * or the tag callback, saved in onSaveInstanceState and read back in onCreate, so dialog 2 can
     * be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Tracks whether we're in the process of retrieving detailed info about a track.
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. It is parcelled into the saved state, and in onCreate
     * a non-null value counts as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Address of the last live stream whose query returned no stream info, so isNewHtml can skip
     * asking it again. Volatile so a write from the download listener is seen by later reads on
     * other threads.
     */
    volatile String lastBadHtml;

    // Tracks whether the dialog info is being shown.
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveTask activeTask;
    /**
     * True when the playlist comes through the playlist manager. It decides between loading and
     * building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh start that did not come from a notification. The first of
     * refreshAdapter or onServiceConnected that sees it plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance and reset on the next onPause.
     */
    private boolean inConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a request to show the refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean progressPending;

    /**
     * The refresh menu item, or null when the menu is not created yet or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    private int textColor = 0xDFFFFFFF;         // White with some transparency
    private int highlightColor = 0xDFFFFFFF;    // The color to use to highlight some controls
    /**
     * Set in onToolbarSwatchReady and used as the background of the playback controls.
     */
    private int toolbarColor;                   // The toolbar's primary color
    /**
     * Still holding its initial value in onCreate, it is replaced with the result of
     * AppInfo.getAppNameResId, and later passed to AppInfo.getAppName when share text falls back
     * to the app's name.
     */
    int accentColor = 0xFFFFFFFF;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity and used only by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker parentCheck = new AndromoActivity.ThemeChecker();

    /**
     * A pending ringtone, notification or alarm request (1, 2 or 3, matching the context menu
     * groups) and the track index it applies to. The value -1 means nothing is pending, and every
     * finishing or cancelling path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences before the services are bound.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * These views are looked up lazily with findViewById. onStop clears seekBar and trackTitleView
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True from the bind request until onStop. It stops onStart from binding twice and lets onStop
     * unbind even if the connection never arrived.
     */
    private boolean serviceStarting = false;

    /**
     * Phase of the blinking time display; flipped on each blink tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * activity, which for an activity is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the current-time view and flips titleBlinkOn, so the time flashes
     * while paused. Started on Paused and stopped on Playing, Preparing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Display rotation read in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Monitors the state of the connection to the audio service.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // On connection this takes the service from the binder, refreshes the controls and
        // restarts blinking when our playlist is paused. It then reconciles playlists and finally
        // runs any pending auto-play, so auto-play waits until the service exists.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
            serviceBound = true;

            // Update info on the most recently played track
            updatePlaybackUi();
            // Blinking resumes only when the service is playing this activity's playlist and is
            // paused; another playlist's pause leaves the time steady.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTask != null)
                    blinkTask.start();
            }

            // Without a playlist nothing is reconciled or auto-played here; refreshAdapter handles
            // auto-play once the playlist arrives.
            if (playlist != null && audioService != null) {
                // See if it's necessary to update the adapter
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours with auto-start off.
                // For example, on first launch the service holds nothing, so it adopts this list
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // See if we're supposed to be playing a track right away.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Monitors the state of the connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here cacheService is available for direct calls; the two file names are passed
            // to the cache service as they stand.
            cacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetchFile("Radio180598_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing activeTask here ties any active task to the life of the cache connection.
            cacheBound = false;
            activeTask = null;
        }
    };

    /**
     * Reads the service position into the seek bar and time text and reposts itself every 1000 ms,
     * but only while playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * "0:00". updatePlaybackUi removes a pending copy before posting so only one loop runs, and
     * onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is connected, and does not repost in that case.
            if (audioService != null) {
                if (seekBar != null) {
                    int mediaPosition = audioService.getPosition();
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        setTimeText(TimeFormatter.format(mediaPosition));
                    } else {
                        seekBar.setProgress(mediaPosition);
                        setTimeText("0:00");
                    }

                    // The repost goes on the seek bar, which is why onStop removes the callback
                    // from the seek bar as well as from the time view.
                    if (audioService.isPlaying()) {
                        // Repost this Runnable to continue updating the view while it's still visible
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Simplified version for when there is no seek bar
                    int mediaPosition = audioService.getPosition();
                    if (mediaPosition != -1)
                        setTimeText(TimeFormatter.format(mediaPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying()) {
                        // Repost this Runnable to continue updating the view while it's still visible
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listens for events from the audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered only between onStart and onStop. Each branch updates a different part of the
         * controls by action, and all of them apply only to this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If our playlist isn't the current one, we'll ignore broadcasts of playlist events
            if (!isPlayingPlaylist())
                return;

            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // throws for null or an unknown name.
            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI for playback state changes
                String news = intent.getStringExtra("com.VeldeRel.extra.STATE");
                int type = intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(news);
                switch (status) {
                    // Paused keeps the pause button hidden and the play button shown, and starts
                    // the time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    // Playing refreshes title and time, shows the pause button and stops blinking,
                    // leaving the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new track's text and resets position to zero, with the
                    // pause button visible because play was requested.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop may have cleared the seek bar, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track message. For
                        // example, "Song A" becomes empty on stop, while "No track" stays.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Update the track's icon to reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A full redraw lets each row's icon reflect the new playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    // With or without a seek bar, the time text follows the broadcast position; a
                    // missing extra reads as 0.
                    int pos = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    // Simplified version for when there is no seek bar
                    int pos = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track message. While the service is
                // stopped, any other text is replaced by an empty title unless the title already
                // shows no_track, so a late update cannot bring back a stopped track's name.
                String text = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        text = "";      // Keep the title cleared while playback is stopped

                setTrackTitle(text);
            } else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.VeldeRel.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Listens for events from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for events from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager: a loaded or expanded playlist replaces the current
            // one, a failed load falls back to expansion, and expansion errors stop the refresh
            // animation.
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service has no playlist or one that matches ours.
                boolean updatePlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // A loaded playlist gets repeat OFF, while shuffle follows the saved preference
                // through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the shuffle and repeat setting to the loaded playlist
                Playlist newPlaylist = Radio180598_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adjustCurrentTrack runs before refreshAdapter so the carried-over current
                    // index is in place when the list is drawn.
                    adjustCurrentTrack(playlist);
                    refreshAdapter();

                    // Save the playlist in case it has been modified
                    savePlaylist();

                    // If we started a playlist, let the service know to notify about it
                    if (updatePlayer) {
                        // Besides the hand-off in adjustCurrentTrack, this sets the service's
                        // player type whenever the service had no playlist or a matching one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, blinking resumes when the newly adopted playlist
                    // is paused in the service.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get a fresh playlist
                expandPlaylist();
            } else if ("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load except that nothing is saved here, because the
                // expand request already asked the manager to save afterwards. The refresh
                // animation stops even when no playlist came back.
                boolean updatePlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the shuffle and repeat setting to the expanded playlist
                Playlist newPlaylist = Radio180598_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustCurrentTrack(playlist);
                    refreshAdapter();

                    // If we started a playlist, let the service know to notify about it
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Update the display
                stopRefreshAnimation();
            } else if ("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.VeldeRel.Radio180598.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, ending the refresh animation; load and save errors are ignored here.
                String errorInfo = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (errorInfo != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorInfo);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Listens for events from the "Set Ringtone" service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.VeldeRel.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Gets descriptive text for the item.
     * @param item the item
     * @return The descriptive text for the item.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts. For example, title
        // "Song", no album, artist "X", year "1999" gives "Song (X, 1999)". Without a title, the
        // address alone is used when it is non-empty. A non-empty result is wrapped in the
        // listening_to string; otherwise "" is returned.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                message = title;
                // The parentheses appear only when at least one of album, artist or year is
                // present, so a bare title stays as it is.
                if ( hasAlbum || hasArtist || hasYear) {
                    // The title is followed by the other known details in parentheses
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            message += artist;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += year;
                        }
                    }

                    message += ")";
                }
                // In the titled branch the address is added only for shareable items, after a
                // space, for example "Song (X, 1999) " followed by the address.
                if (item.hasShareableUrl()) {
                    // Separate the address from the title
                    String dot = "";
                    if (message.length() > 0) {
                        dot += " ";
                    }

                    message += dot + item.uri;
                }
            } else {
                // Without a title, the address is used whether or not hasShareableUrl holds.
                String webLink = item.uri;
                if (webLink != null && webLink.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // Callers treat "" as nothing to share and use the app's name instead.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Event handler:  Called when the {@link AudioListAdapter}'s context menu should be populated.
     *
     * @param menu The menu.
     * @param index the index of the item that was clicked.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The track index becomes every entry's item id and the group id selects the action, which
        // is how onContextItemSelected knows both the track and the choice.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns a non-null item; otherwise
                // the header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs ringtoneEnabled and a true result from isWifiOnly, meaning
            // a phone type other than NONE or no telephony manager at all.
            if (ringtoneEnabled && isWifiOnly())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Privates

    /**
     * Opens the Track Info dialog box.
     *
     * @param item the item to give track info for
     * @param stream the live stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo stream) {
        // Clearing these first marks the fetch as finished. All UI work is posted to the handler,
        // so listeners may call this from any thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Runs later on the handler thread: it closes progress dialog 3, fills the track info
            // fields and opens dialog 2.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the progress indicator
                    removeDialog(3);

                    String shoutcast = "";
                    // Stream info counts only when it is non-null and not the same object as
                    // StreamInfo.empty().
                    if (stream != null && stream != StreamInfo.empty()) {
                        // Prepare a line with live stream information
                        String sep = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song, for example "Station" + sep + sep + "Tune".
                        if (stream.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + stream.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Line 1: Status (ONLINE / OFFLINE)
                        shoutcast = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Line 2: Listener counts
                        shoutcast += sep + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners);

                        // Line 3: Peak listener count
                        shoutcast += sep + getString(R.string.metadata_peak_listeners, stream.peakListeners);

                        // Line 4: Max listener count
                        shoutcast += sep + getString(R.string.metadata_max_listeners, stream.maxListeners);

                        // Line 5: Bit rate
                        shoutcast += sep + getString(R.string.metadata_bitrate, stream.bitrate);
                    } else {
                        // No Shoutcast info
                        trackInfoTitle = item.title;
                    }
                    // The stream block holds status, listener counts, peak, maximum and bitrate,
                    // one per line, or "" when there is no stream info.
                    trackInfoShoutcast = shoutcast;
                    // Tag fields are emptied because this path reports only stream data, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog case 2, which copies these fields
                    // into the dialog views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Makes the audio service's playlist follow a newly loaded playlist.
     *
     * @param newPlaylist the loaded playlist.
     */
    private void adjustCurrentTrack(Playlist newPlaylist) {
        // Carries the service's current track into a newly loaded playlist, then gives that
        // playlist to the service. At both call sites the playlist field already refers to
        // newPlaylist when this runs. Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service holds a list equal to the playlist field, index carry-over is
                // skipped but the state copy and hand-off still happen.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone: this returns before the
                    // hand-off.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int trackToPlay = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is valid and its item is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by its address.
                    if (trackToPlay == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackToPlay), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // For example, if the service is on "b" at index 2 and the new list
                            // has "b" at index 4, trackToPlay becomes 4.
                            trackToPlay = newPlaylist.indexOf(item);
                            if (trackToPlay == -1)
                                trackToPlay = newPlaylist.indexOf(item.uri);
                        } else {
                            trackToPlay = -1;
                        }
                    }

                    // When no match is found (-1), the new playlist's current index stays as it
                    // was.
                    if (newPlaylist.isValidIndex(trackToPlay))
                        newPlaylist.setCurrentIndex(trackToPlay);
                }
                // Copying the service's state lets saveListIndex and the list rows reflect whether
                // the track is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the shuffle mode for how the playlist selects the next track to play.
     *
     * @param mode the new mode.
     * @param message the optional message to display when done.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes into our playlist and the service's playlist, which may be separate
        // objects, so both follow the change.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist mgrPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (mgrPlaylist != null)
            mgrPlaylist.shuffleMode = mode;

        // Save the mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The name is stored under PLAYLIST_MODE, the key getShuffleMode reads first; commit
            // writes synchronously before returning.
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
     * Sets the repeat mode of the playlist.
     *
     * @param mode the new mode.
     * @param message the optional message to display when done.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, while our playlist's field is set directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save the mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE in the same preference file as the shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Displays a choice dialog.
     *
     * @param message the message to show.
     * @param clickListener the listener for if the user makes a choice.
     * @param cancelListener the listener for if the user cancels the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        // Both buttons share one click listener, which tells them apart by the which argument;
        // backing out of the dialog calls the cancel listener instead.
        android.support.v7.app.AlertDialog dialog = builder.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Updates the visibility of the play and pause buttons.
     *
     * @param isPlaying true for Playing, false for Stopped
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when playback is on and the service is playing this activity's
        // playlist; in every other case play is shown. Exactly one of the two buttons is visible
        // once both are found.
        boolean playing = false;
        if (isPlaying && isPlayingPlaylist())
            playing = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether a cached file still exists.
     *
     * @param path the cached file's path as known to the cache service.
     * @return true if the file exists.
     */
    private boolean isCachedFile(String path) {
        // Short-circuit order keeps getCachedPath from being called without a cache service or
        // with a null or empty path, each of which gives false.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for any non-null address other than the last one that returned no stream info. Only
        // one address is remembered, so another stream's failure replaces it.
        boolean newHtml = (html != null && ! html.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * Asks the user to allow writing system settings for the requested operation.
     *
     * @param requestCode the request code for the operation
     * @param track the track index to perform the operation on
     */
    private void requestWriteSettings(int requestCode, int track) {
        // The pending operation is stored before the dialog so onActivityResult can resume it when
        // the settings screen returns with request code 50.
        permissionRequestCode = requestCode;
        permissionRequestTrack = track;

        // Need to explain to the user why this permission is needed
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this app permission to
                        // modify system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.VeldeRel"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A refusal clears the pending operation, so a later settings result does
                        // nothing.
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface iface) {
                // Cancelling the dialog is treated the same as choosing Cancel.
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Displays a brief informational message based on the user's action.
     *
     * @param message the message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and then given its message, so one instance
            // serves every call.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * Applies the text color to the playback controls.
     *
     * @param localColor the text color, or -1 to derive it from the toolbar theme
     */
    private void applyColors(int localColor) {

        // Determine an appropriate contrasting text color and the
        // highlight color to apply if an item needs to emphasize highlighting.

        if (localColor == -1) {
            // No color provided; derive one from the toolbar theme if there is one.
            int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // The value -1 means "derive from the toolbar theme". Since -1 equals 0xFFFFFFFF, an
            // opaque white passed in is also treated this way. Without a toolbar theme, textColor
            // keeps its previous value.
            if (colorTheme != 0) {
                int themeColor = ThemeUtils.getPrimaryColor(this, colorTheme);
                localColor = ThemeUtils.getReadableColor(themeColor);

                this.textColor = localColor;
            }
        } else {
            // Any other value, including a transparent color such as 0, is used as given.
            this.textColor = localColor;
        }

        // Determine the highlight color
        highlightColor = textColor;
        // The highlight uses the theme's accent against the text color when a toolbar theme
        // exists, and otherwise equals the text color.
        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            int themeColor = ThemeUtils.getPrimaryColor(this, colorTheme);
            highlightColor = ThemeUtils.getAccentColor(themeColor, this.textColor);
        }

        ImageView image;

        // Apply the color to all the buttons
        image = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces each icon's color with textColor while keeping its shape.
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // Title and time text take the same color as the icons so the controls read as one group
        // on the toolbar color.
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);

        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets a track as a system ringtone.
     *
     * @param track index of the selected track
     * @param type One of the "RingtoneManager.TYPE_*" values
     */
    private void setRingtone(int track, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream. A ringtone type also needs isWifiOnly to be true. Passing all of them starts
        // SetRingtoneService with the item, folder and type; each failure shows a long toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index gives a null item, which ends in the "could not get item"
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    // Live streams are rejected for every type, with a message naming the type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (isWifiOnly() || type != RingtoneManager.TYPE_RINGTONE) {
                        // For example, TYPE_NOTIFICATION goes ahead even when isWifiOnly is false,
                        // because only TYPE_RINGTONE depends on it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Ringtones can't be set on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            // getTypeName throws for unknown values, so type must be one of the three
            // RingtoneManager types.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text that displays the time-current indicator.
     *
     * @param text the text.
     */
    private void setTimeText(String text) {
        // Looked up on first use because the controls come from a ViewStub; later calls reuse the
        // cached view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the specified track in the list.
     *
     * @param index the index of the track to play.
     */
    private void playTrack(int index) {
        // Sets the current index on our playlist, takes the item from the adapter, and only with
        // both an item and a service hands the playlist over and sends the play intent. Before the
        // service connects, only the index changes; auto-play is retried in onServiceConnected.
        AudioItem newItem = null;
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // recyclerView is set in onCreate and must be non-null here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            newItem = adapter.getItem(index);

        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action and class come from the service so the same intent can start the
            // service and, below, bind to it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the status that will be recreated once the service is up
            trackTitleView = null;

            // If we're not bound yet, bind to the service now
            if (!serviceBound) {
                // serviceStarting makes onStop unbind this connection even if it never completes.
                serviceStarting = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Sets the text that displays the current status.
     *
     * @param text the text.
     */
    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so it is saved even when the view is not
        // inflated.
        statusText = text;

        // playTrack and onStop clear the cached view, which forces a new lookup here.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * This method assists with setting a track as a ringtone, notification tone, or some other system sound.
     *
     * @param type One of the "TYPE_" values from the RingtoneManager class
     * @return A description of the "type" for use in an installation message.
     */
    private String getTypeName(int type) {
        // Maps a RingtoneManager type to its display string; TYPE_ALARM, TYPE_NOTIFICATION and
        // TYPE_RINGTONE are the only accepted values.
        int id = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                // Any other type throws, which would also abort setRingtone where this is called.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge the maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver takes it from there.
        Intent intent = new Intent("com.VeldeRel.Radio180598.PlaylistManager.action.LOAD", null, this, Radio180598_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180598_playlist.json");
        // For example, 86400000 ms is 24 hours, so a day-old save is accepted; 0 is sent when
        // track info is being restored.
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expands a playlist using the playlist manager.
     */
    private void expandPlaylist() {
        // Starts a fresh expansion: a template playlist with folder, modes and owner class is put
        // in the manager's current-playlist slot before the service starts. The intent carries the
        // resource array ids and the file name that loadPlaylist reads.
        Intent intent = new Intent("com.VeldeRel.Radio180598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180598_PlaylistManager.class);

        // Repeat is OFF and shuffle follows the saved preference, the same values the receiver
        // applies when the result arrives.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio180598/radio_playlist_635337_516441_180598";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio180598_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180598_track_files);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180598_track_titles);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180598_track_descriptions);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180598_track_types);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180598_playlist.json");
        // With saving requested here, the next loadPlaylist can find the expanded list in the same
        // file.
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation ends on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Refreshes the recyclerView adapter to show the current playlist.
     *
     */
    private void refreshAdapter() {
        // Creates the adapter once with this activity as track, context and click listener, and
        // afterwards only swaps the playlist. It then restores the scroll position and runs any
        // pending auto-play.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180598);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // "listIndex" lives in the activity's private preferences, written by saveListIndex, and
        // defaults to the top of the list.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // See if a track should start playing right away
        if (playlist != null && audioService != null) {
            // Auto-play needs both playlist and service; without the service the flags stay set
            // for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean manager = playlist.matches(audioService.getPlaylist());
                // The track plays when the service is stopped, or paused on a different playlist,
                // so it never interrupts playback or a pause of this same list. For example, if
                // the service is paused on this list, auto-play is dropped and the flags are
                // cleared anyway.
                if (audioService.isStopped() || (audioService.isPaused() && ! manager)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean manager = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! manager)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position lives in the separate
     * getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Gets the shuffle mode to use for the playlist.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the saved preference, then our playlist's mode, then the service's mode,
        // then SEQUENTIAL. A saved value must be a ShuffleMode name, since valueOf throws
        // otherwise.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);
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

    /**
     * Called to save the position in the list so that it will be reinstated the next time
     * the app is restarted.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, which means no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must be non-null here because name() is called on it; the
                        // state and current index are stored beside the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Returns whether the audio service is playing this activity's playlist.
    private boolean isPlayingPlaylist() {
        // Uses matches rather than identity, so an equivalent playlist object owned by the service
        // counts as ours.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks if the user has granted us permissions to write system settings to a ringtone (or for
     * API 22 and below, which do not require permission).
     *
     * @return false if permission hasn't been granted yet and must be requested, true if the permission is already in place (which is always the case before API 23, "Marshmallow").
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this))
                result = false;
        }
        return result;
    }

    /**
     * Checks whether ringtones can be set on this device.
     *
     * @return true if the device has a phone radio or if that can't be determined.
     */
    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no telephony manager or the phone type is anything but
        // PHONE_TYPE_NONE. For example, a device reporting PHONE_TYPE_NONE gets false, so the
        // ringtone entry is not offered and setRingtone refuses TYPE_RINGTONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Activates the progress bar display.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Without a menu item yet, the request is deferred; onCreateOptionsMenu calls this
            // again when it finds progressPending set.
            progressPending = true;
        }
    }

    /**
     * Deactivates the progress bar display.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the pending flag keeps a later menu creation from restarting the animation.
        progressPending = false;
    }

    /**
     * Brings title, time, progress loop and play/pause buttons in line with the service, but only
     * for this activity's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view cache is empty, which happens after onStop
                // or playTrack clear it, so a broadcast title is not overwritten in between.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps exactly one progress loop running, however
                        // often this is called.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else
                setTimeText("0:00");

            // The buttons are updated even when there is no track, following isPlaying.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to storage using the playlist manager service.
     *
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VeldeRel.Radio180598.PlaylistManager.action.SAVE", null, this, Radio180598_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180598_playlist.json");
        // The manager saves whatever is in its current-playlist slot, so ours is placed there
        // before the intent; the PLAYLIST_SAVED broadcast needs no action.
        Radio180598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Event handler: Called when the onCreate() method is called to create the activity.
     *
     * @param savedInstanceState the saved data for a previously instantiated state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio180598_activity_title);

        Intent intent;
        // Set up the playback controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up, since
        // those ids exist only in the inflated layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controls = viewStub.inflate();

            // Hide the stub if nothing was inflated
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Allocate button handlers to the controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without checks, so the layout must provide
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xFFFFFFFF is the field's initial value, so this runs on each creation unless something
        // set it first.
        if (accentColor == 0xFFFFFFFF) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Check for a previously saved instance with needed info
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote; each key here must match the one used there,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, which affects the
            // playlist's maximum age below.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text also caches the title view if it is inflated.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if a track has been specified to start automatically
        intent = getIntent();
        boolean fromNotification = false;
        // The auto-play track is read on every creation, while auto-play of track 0 depends on the
        // condition below.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // True only for a fresh start that did not come from a notification. For example, after a
        // rotation savedInstanceState is non-null, so nothing auto-plays.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Make sure playlist is loaded
        if (! Radio180598_PlaylistManager.isLoading(this)) {
            // If the manager is already loading, for example because an earlier instance asked, no
            // new request is made and this instance waits for the broadcast.
            playlistExpandable = (Playlist.isExpandable(this, R.array.Radio180598_track_types, R.array.Radio180598_track_files));
            // Expandable playlists go through the manager asynchronously; the adapter is filled
            // when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; accept one up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown straight away.
                builder.folder = "Radio180598/radio_playlist_635337_516441_180598";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio180598_track_files, R.array.Radio180598_track_titles, R.array.Radio180598_track_descriptions, R.array.Radio180598_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // Set the expandable and refresh flags
            if (savedInstanceState == null) {
                // With saved state the flags were already restored above, so they are worked out
                // here only for a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio180598_track_types, R.array.Radio180598_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Reflect the progress if the playlist is still expanding
            if (Radio180598_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // Colors are derived from the toolbar theme now; onToolbarSwatchReady may apply others
        // later.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back, so the track info dialog, the progress indicator
        // and the title survive recreation.
        super.onSaveInstanceState(outState);

        // Save the item whose info is being fetched
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Save the last address that had no live stream info
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let the next instance restore the refresh menu item and its animation before
        // the playlist arrives.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        // See which button was pressed
        if (view != null) {
            // Play, pause and stop go to the service as intents; previous and next go to the
            // service only when it is playing this playlist, and otherwise just move the list's
            // selection.
            int id = view.getId();
            // Play hands the service our playlist and plays its current index, or 0 with no
            // playlist. Nothing happens before the service connects.
            if (id == R.id.play) {		// Play
                if (audioService != null) {
                    // Restart the playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String eventParameter = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {		// Pause
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {		// Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {		// Previous
                // Delegating to the service lets it handle the request through its own intent
                // actions.
                if (isPlayingPlaylist()) {
                    // Pass control to the service so that it can process the request
                    // even when this activity isn't available
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to the previous track in the list
                    if (playlist != null) {
                        // Without service playback, only the playlist's current index moves and
                        // the list is redrawn; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        // Warn that there is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {		// Next
                if (isPlayingPlaylist()) {
                    // Pass control to the service so that it can process the request
                    // even when this activity isn't available
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to the next track in the list
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        // Warn that there is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getShuffleMode, which prefers the saved preference, so it flips
                // the persisted mode rather than a stale playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a null mode or no playlist counts
                // as OFF, so the next press turns on ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; any other position is passed to playTrack.
        if (position >= 0) {
            playTrack(position);

            // Notify analytics
            String eventName = getEventName();
            String eventParameter = getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 is left to the
        // superclass.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        // The group identifies the chosen menu option
        int groupId = item.getGroupId();
        // Each case checks its own enabled flag or a service before acting, and an unknown group
        // is passed to the superclass.
        switch (groupId) {
            // Ringtone, notification and alarm first need write-settings permission;
            // requestAndSetRingtone then checks the storage permission before calling setRingtone.
            case 1:     // "Set as ringtone" menu option
                if (ringtoneEnabled) {
                    // Check if we have permission to write system settings (only applicable to API level >= 23)
                    if (canWriteSettings())
                        requestAndSetRingtone(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;

            case 2:     // "Set as notification sound" menu option
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestAndSetRingtone(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;

            case 3:     // "Set as alarm sound" menu option
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestAndSetRingtone(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;

            // Sends the item's description as plain text, or "listening to" plus the app's name
            // when describeItem returns "".
            case 4: {   // "Share" menu option
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // pendingItem must be set before showDialog(3), because onPrepareDialog case 3 starts
            // the fetch from it.
            case 6: {   // "Track info" menu option
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;

                        // Show a progress indicator while the info is fetched
                        showDialog(3);
                    }
                }
                break;
            }

            // Needs a downloadable, non-live item. Builds a play intent for the audio service with
            // track index, playlist id, manager prefix and title, wraps it in a PendingIntent, and
            // hands it to the cache service with the download.
            case 11: {  // "Download and play" menu option
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download this track and start it playing when complete
                        int requestCode = NotificationIds.next();

                        // The playlist is captured here so its id travels with the play intent.
                        Playlist pendingPlaylist = playlist;
                        String title = audioItem.title;

                        // The intent delivered to the audio service when the download completes.
                        Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);

                        if (pendingPlaylist != null) {
                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }

                        playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio180598_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.VeldeRel.extra.TITLE", title);
                        }

                        // Attach an intent that loads the playlist if it is missing
                        Intent loadIntent = Radio180598_PlaylistManager.createLoadIntent(this, "Radio180598_playlist.json");
                        // A separate PendingIntent that loads the saved playlist rides inside the
                        // play intent. NotificationIds.next() gives each PendingIntent its own
                        // request code, so ones with otherwise equal intents stay distinct.
                        playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent can be made, the user is told and the menu event
                        // still counts as handled.
                        if (pending == null) {
                            // Report the failure
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise the
                        // same request goes out as an intent with AUTOPLAY set.
                        if (cacheService != null) {
                            // Send a message directly to the service
                            cacheService.downloadFileI(audioItem.uri, false, true, pending);
                        } else {
                            // Deliver the message when the service is set up
                            Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }

                        String eventName = getEventName();
                        String eventParameter = getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Same checks as download-and-play, but only queues the download, with AUTOPLAY false
            // on the intent path.
            case 12: {  // "Download" menu option
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Send a message directly to the service
                            cacheService.download(audioItem.uri);
                        } else {
                            // Deliver the message when the service is set up
                            Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {  // "Cancel download" menu option
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups simply play the track whose index is the item id.
            case 14:
            case 15: {  // "Play track" menu options
                playTrack(id);

                String eventName = getEventName();
                String eventParameter = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when this activity's playlist is in the service and the
            // chosen track is its current one.
            case 16:    // "Pause" menu option
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:    // "Stop" menu option
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the current track of our playlist in the service, the service track is reset
            // and, if the cache is bound, its saved progress is zeroed. For any other track only
            // the saved progress is zeroed, which needs the cache service. The list is redrawn
            // only when something changed.
            case 18: {  // "Restart track" menu option
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // The user is restarting the current track.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetTrack();

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        restarted = true;
                    } else if (cacheService != null) {
                        // Another track: just reset its saved position.
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19: {  // "Delete cached file" menu option
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Send a message directly to the service
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Deliver the message when the service is set up
                            Intent deleteIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the event as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adjusts the inflated menu: Share is shown as an action or removed, and Refresh is kept
        // only when refreshNeeded is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make sure the Share menu item is properly displayed
        if (shareMenuShown) {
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

        // See if the refresh menu item should be removed
        if (refreshNeeded) {
            // Keeping the item lets startRefreshAnimation expand it, and a deferred request is
            // replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            // Clearing refreshItem makes later refresh animation calls only record or clear
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the superclass. The shuffle cases leave processed false, so
        // those items are also offered to it.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat choices act only with a playlist; otherwise the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved first, so refreshAdapter scrolls back to it after the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();

                String eventName = getEventName();
                String eventParameter = getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.share: {
                // Share what's playing
                String shareText = "";

                // The service's now-playing text is preferred unless it is empty or the no_track
                // message; a shareable address is added after a space.
                if (audioService != null && audioService.hasTrack()) {
                    // Share the info that's known about the current track.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    // Append the track's address if it can be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current item of our playlist is described; with
                    // neither, the text stays empty.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // If there isn't any title info, share the app's name instead.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                // The text always goes out, falling back to the app's name when nothing else was
                // found.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            }

            // Stop always counts as handled, even before the service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if(!processed)
            if (super.onOptionsItemSelected(item))
                processed = true;

        return processed;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 3 starts fetching info for pendingItem; dialog 2 copies the track info fields
        // into its views.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Fetch the info for the selected track
                final AudioItem item = pendingItem;
                // Live streams are queried for stream info; assets and remote files are read for
                // their tags. Every path ends in dialog 2 or in dialog 3 being removed.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last query returned nothing is not asked again; it goes
                        // straight to the dialog with empty stream info.
                        if (isNewHtml(item.uri)) {
                            // Ask the stream for its Shoutcast info
                            pendingItem = item;
                            LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new LiveStreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(String html, int code) {
                                }
                                @Override
                                public void onDownloaded(StreamInfo info) {
                                    // Remember an address that gave no stream info
                                    if (info == null || info == StreamInfo.empty())
                                        lastBadHtml = item.uri;
                                    // showTrackInfo posts its UI work, so it can be called from
                                    // this listener.
                                    showTrackInfo(item, info);
                                }
                            });
                            // Keeping the task lets the progress dialog's cancel, or onDestroy,
                            // cancel it.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        // StreamInfo.empty() makes showTrackInfo show the title and description
                        // without a stream block.
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }

                    // Read the track's own tags
                    pendingItem = item;
                    // Shared by the asset and remote readers. It clears the fetch state, closes
                    // dialog 3, stores the tags and opens dialog 2.
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result leaves the title null and the album, artist and year
                            // empty, so only the item's title and description are shown.
                            String title = info != null ? info.title : null, album = info != null ? info.album : "",
                                    artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            // The tag title wins when present; otherwise the playlist's title is
                            // used.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder, a slash and the item's
                            // address, or the address alone when the folder is null or empty. For
                            // example, folder "F" and "a.mp3" give "F/a.mp3". This reads
                            // playlist.folder, so a playlist must be loaded.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows the info that is known without tags.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what is known without the tags
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Items that are neither live streams nor assets are read from their address.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Nothing to fetch
                    if (handler != null) {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed through a post instead of from inside this callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Get rid of the progress indicator
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
            // Each section (artist, album, year, stream info, description) is shown only when its
            // text is non-empty; otherwise its heading, divider and value are hidden.
            case 2:
                // Fill out the track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title string.
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // The artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the section
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // The album name
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the section
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // The year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the section
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // The Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the section
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // The description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only in the description branch,
                            // and it is posted so it runs after the dialog is laid out.
                            final ScrollView scroller = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // Hide the section
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and prepared on every show; removeDialog
        // discards one so the next show creates it again.
        Dialog newDialog = null;

        switch(id) {
            case 2:
                // A new content view is inflated each time dialog 2 is created, and
                // onPrepareDialog and onSaveInstanceState use it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Display the multi-line message with an option to close
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not brought back
                // after recreation.
                dialog.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                newDialog = dialog.create();

                break;
            case 3:
                // Display a "Please Wait" message
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so a later request
                // builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                newDialog = progress;

                break;

            default:
                return super.onCreateDialog(id);
        }

        return newDialog;
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers; the null and flag checks make
        // repeated calls safe.
        super.onStart();

        // Determine the type of playback in use
        playerType = PodcastPreferences.getPlaybackSource(this);

        // Start and bind to the service
        if (!serviceBound) {
            // serviceStarting prevents a second bind while the first is still connecting.
            if (!serviceStarting) {
                serviceStarting = true;
                // Binding with BIND_AUTO_CREATE creates the service if needed; this activity's
                // playlist reaches it in onServiceConnected.
                Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // Records whether the bind was accepted; onStop unbinds only then.
            cacheBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and associate the receiver with playback changes
        if (audioReceiver == null) {
            // All five service actions go to one receiver, which switches on the action.
            IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.ERROR");

            // We always want to handle any requests to this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");

            // We always want to handle any requests to this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // All five playlist manager actions go to one receiver, including the saved event that
            // needs no action.
            IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180598.PlaylistManager.broadcast.ERROR");

            // We always want to handle any requests to this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Make sure the state of the media controls is accurate.
        updatePlaybackUi();

    }

    @Override
    protected void onRestart() {
        // Returning from the background resyncs an expandable playlist: EXPANDED status starts a
        // fresh expansion, and SAVED reloads a save up to a day old.
        super.onRestart();

        // The ad is refreshed only on this expandable path.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio180598_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the framework retains state for a configuration change.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause so refreshAdapter can restore it.
        saveListIndex();

        inConfigChange = false;
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the sync task, unbinds, unregisters, stops the progress loop and ends the
        // refresh animation.
        super.onStop();

        // Save the playlist in the background
        if (playlistExpandable) {
            if (!Radio180598_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, and resets serviceStarting so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            // Unbinding when only a bind was requested still releases the pending connection, and
            // resetting serviceStarting lets the next onStart bind again.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unbinds only when onStart's bind was accepted.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver field is nulled after unregistering so onStart registers a new one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The loop may be queued on either view, so it is removed from both.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Clearing these caches makes setTrackTitle, the Stopped case and updatePlaybackUi look
        // the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its callback finds no pending work, stops blinking and drops
        // the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The activity's layout, which holds the stub for the playback controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with "material".
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // The play controls also reflect the toolbar's color
        if (primaryColor != -1) {
            // A primaryColor of -1 leaves the controls' background as it is; the text colors are
            // applied in either case.
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        // Apply whatever text colors will assist with the new backdrop
        applyColors(textColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ones requestAndSetRingtone passes to requestPermissions. A
        // granted result calls setRingtone for the stored track, and any other code goes to the
        // superclass.
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted; that counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done with this operation
        permissionRequestCode = -1;
        // The pending operation is cleared in every case, so one result finishes the request.
        permissionRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continue an operation that was waiting for the write-settings permission.
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettings. The result code is not used;
            // the permission is checked directly, and a grant resumes the stored operation.
            case 50:
                // Check if we have permission now
                if (!canWriteSettings()) {
                    // Abort the requested operation
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                } else {
                    // Proceed with the pending operation
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1)
                        requestAndSetRingtone(permissionRequestCode, permissionRequestTrack);
                }
                break;
        }

        // The superclass gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestAndSetRingtone(int requestCode, int track) {
        // Stores the operation so the storage permission result can resume it.
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = track;

        // Check whether we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if the user has denied use of this permission in the past
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the reason to the user and ask for permission once more
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    // The rationale dialog asks again with the operation's own code as the request
                    // code, which routes the answer to the matching case in
                    // onRequestPermissionsResult.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // The request goes through Radio180598.this because this listener is
                            // an anonymous class.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for this permission again
                                ActivityCompat.requestPermissions(Radio180598.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget about this operation
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iface) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                // Ask the user for permission
                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }

            // Hold off processing this item for now. When permission is obtained,
            // this operation will be repeated.
            return;
        }

        // We have permission to set the ringtone. Run the service.
        switch (requestCode) {
            // The request code chooses the system sound type: 1 ringtone, 2 notification, 3 alarm;
            // other codes do nothing.
            case 1:
                setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the service is started so a later permission result cannot repeat it.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /*
     * Cache Sync Task
     */

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; the background pass reads the activity's playlist and
         * services directly.
         */
        Radio180598 activity;

        /**
         * Brings cache entries in line with the files on disk and with what the service is doing,
         * counting each change. onPostExecute redraws the list only when the count is non-zero.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            int syncCount = 0;

            // Without a playlist or a cache service nothing is checked, so the result is false.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                Playlist serviceList;
                AudioItem serviceItem;
                AudioItem currentItem;
                boolean serviceTrack;
                int current;
                String webUrl;
                CacheItem item;

                // The file check depends on NetworkPolicy.isStorageAvailable and the
                // queued-download start on NetworkPolicy.isDownloadAllowed; if either is false its
                // step is skipped.
                boolean mayDownload = NetworkPolicy.isStorageAvailable();
                boolean mayCache = NetworkPolicy.isDownloadAllowed();

                // With a service, playback state is synced too; without one, only the file checks
                // below run.
                if (activity.audioService != null) {
                    serviceList = activity.audioService.getPlaylist();
                    serviceTrack =  activity.playlist.matches(serviceList);
                    // Playback state counts only when this playlist is the service's; otherwise a
                    // placeholder item is used for the isSameAs comparison.
                    currentItem = (serviceTrack) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    current = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop's cancel ends it early.
                    for (int i = 0; i < current && !isCancelled(); i++) {
                        serviceItem = activity.playlist.getItem(i);
                        if (serviceItem == null)
                            continue;

                        webUrl = serviceItem.uri;
                        boolean isCurrent = serviceItem.isSameAs(currentItem);
                        if (activity.cacheService.isDownloaded(webUrl)) {
                            item = activity.cacheService.getItem(webUrl);
                            // An entry with overwrite set loses it when its file is gone or
                            // storage is unavailable. A DOWNLOADED entry without the flag gets it
                            // when the file exists, or drops to NONE otherwise. For example, a
                            // deleted download ends as NONE and counts one change.
                            if (item.overwrite) {
                                // Make sure that the file is still accessible
                                boolean accessible = (mayDownload && activity.isCachedFile(item.fileName));
                                if (!accessible) {
                                    activity.cacheService.setItemOverwrite(webUrl, false);
                                    ++syncCount;
                                }
                            } else {
                                // Check that a downloaded file still exists.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean accessible = (mayDownload && activity.isCachedFile(item.fileName));
                                    if(accessible) {
                                        activity.cacheService.setItemOverwrite(webUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(webUrl, CacheItem.CacheState.NONE);
                                    }
                                    ++syncCount;
                                }
                            }

                            CacheItem.CacheState status = item.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream; starting one is not
                            // counted.
                            if (mayCache && status == CacheItem.CacheState.QUEUED) {
                                if (serviceItem.isDownloadable() && !serviceItem.type.isLiveStream())
                                {
                                    // Begin the download.
                                    activity.cacheService.download(serviceItem.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // An entry marked PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set to STOPPED.
                                if (!serviceTrack || !isCurrent) {
                                    // The track isn't actually streaming or playing.
                                    activity.cacheService.setItemStatus(webUrl, CacheItem.CacheState.STOPPED);
                                    ++syncCount;
                                }
                            }
                        }

                        // See if the status of the current track needs to be changed.
                        if (serviceTrack && isCurrent) {
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it unchanged and uncounted.
                            if (activity.audioService.isPlaying()) {
                                // Mark this track as playing
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(webUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(webUrl, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                // Mark this track as paused
                                activity.cacheService.setItemStatus(webUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            ++syncCount;
                        }
                    }
                } else {
                    // The audio service is inactive.
                    current = activity.playlist.size();
                    // Same file reconciliation as above, with no playback status changes.
                    for (int i = 0; i < current && !isCancelled(); i++) {
                        serviceItem = activity.playlist.getItem(i);
                        if (serviceItem == null)
                            continue;

                        webUrl = serviceItem.uri;
                        if (activity.cacheService.isDownloaded(webUrl)) {
                            item = activity.cacheService.getItem(webUrl);
                            if (item.overwrite) {
                                // Make sure that the file is still accessible
                                boolean accessible = (mayDownload && activity.isCachedFile(item.fileName));
                                if (!accessible) {
                                    activity.cacheService.setItemOverwrite(webUrl, false);
                                    ++syncCount;
                                }
                            } else {
                                // Check that a downloaded file still exists.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean accessible = (mayDownload && activity.isCachedFile(item.fileName));
                                    if (accessible) {
                                        activity.cacheService.setItemOverwrite(webUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(webUrl, CacheItem.CacheState.NONE);
                                    }
                                    ++syncCount;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // True when at least one entry changed.
            return new Boolean((syncCount != 0));
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                boolean dirty = ((Boolean) result).booleanValue();
                if (dirty) {
                    // Something needs to be refreshed
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}

/*
 * Runs an Android radio screen: it shows a playlist in a RecyclerView, plays tracks through a
 * bound AudioService, and uses a bound AudioCacheService for downloads and cached files. onCreate
 * either builds the playlist from resource arrays or asks Radio180600_PlaylistManager to load or
 * expand it. The manager's result comes back as a local broadcast to PlaylistManagerReceiver,
 * which installs the list in the activity, the adapter and the service. onStart binds both
 * services and registers three local receivers, and onStop undoes them, so service calls and
 * broadcast updates only work between those two callbacks. Commands go to the service as
 * startService intents, and AudioServiceReceiver plus a once-per-second ticker bring its state
 * back into the title, the clock and the play/pause buttons.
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener. List taps therefore come back into playTrack, and long-presses come back
 * into onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio180600 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
    private static boolean enabled;
    private int accentColor;
    protected LinearLayoutManager layoutManager;
    /**
     * Toggles currentTimeView on each tick through the runnable built in the constructor. It
     * starts when the service reports Paused on this playlist, and it stops through stopBlinking
     * or onDestroy.
     */
    private BlinkTimer blinkHandler;
    /**
     * Reloaded from PodcastPreferences.getPlaybackSource on every onStart; the constructor's
     * STREAM default only holds until the first start.
     */
    private PlaybackSource playerType;
    protected RecyclerView recyclerView;
    /**
     * The activity's own playlist. isPlaylistActive compares it with the service's playlist
     * through matches. onServiceConnected, syncServicePlaylist and PlaylistManagerReceiver may
     * replace it, so read the field again instead of keeping a copy across callbacks.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected. onServiceDisconnected only clears serviceBound, and only
     * onDestroy drops this reference, so a non-null value alone does not prove the binding is
     * live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retaining;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog (id 2) should show its fields. It is saved in the instance
     * bundle so onPrepareDialog refills the dialog after recreation, and it is cleared when the
     * dialog is closed by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Visibility chosen by the next blink tick: true shows the clock and false hides it. Each tick
     * flips it, so the clock alternates while the timer runs.
     */
    private boolean titleBlinkOn;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved and restored. The receiver compares it with the no_track string to decide whether a
     * stopped player's title should be blanked.
     */
    private String statusText;
    private final Handler handler;
    /**
     * Per-second position poller built in the constructor. refreshPlayerUi schedules it, it
     * reschedules itself while playing, and onStop removes it.
     */
    private Runnable playbackTicker;
    /**
     * Inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog. The info callbacks and
     * showTrackInfo write them, onPrepareDialog reads them, and they are carried across recreation
     * in the bundle. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Lookup currently running for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and set back to null when a result or failure arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. A non-null value means the wait dialog (id 3) is open. It
     * is parcelled into the bundle so that after recreation onCreate sees an interrupted lookup
     * and onPrepareDialog starts it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Written by the live-stream lookup's error listener. isNewStatus compares a stream URI
     * against it. When they are equal, the info dialog skips the network lookup and opens with
     * StreamInfo.empty() instead.
     */
    volatile String lastHtml;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used and
     * reset to -1 by whichever of onServiceConnected or refreshPlaylistAdapter first has both a
     * playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * True only for a fresh launch that did not come from a notification. It asks for track 0 to
     * start once a playlist and the service are both present, and it is cleared after that
     * attempt.
     */
    private boolean playFirstOnLoad;
    /**
     * Whether the track arrays describe a playlist that Radio180600_PlaylistManager must expand.
     * When true, loading, saving, restart handling and the refresh menu item all go through the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item. onCreateOptionsMenu removes the item when this is false, and
     * refreshMenuItem stays null.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and hideRefreshProgress clears it.
     */
    private boolean progressPending;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * This flag and the allow flags below gate the matching context-menu entries and their
     * handlers. The constructor enables only sharing, so the ringtone, notification and alarm
     * entries stay hidden unless these are changed.
     */
    private boolean allowRingtone;
    private boolean allowShare;
    /**
     * True from a bindService call until onStop. It stops onStart and playTrack from binding the
     * audio service again while a connection is still pending.
     */
    private boolean serviceStarting;
    private boolean allowNotificationSound;
    private boolean showShareAction;
    private boolean allowAlarmSound;
    /**
     * True after onServiceConnected; reset in onServiceDisconnected and in onStop.
     */
    private boolean serviceBound;
    /**
     * Set from bindService's return value in onStart, so it means the bind was accepted, not that
     * the connection arrived. audioCacheService stays null until onServiceConnected, which is why
     * cache calls check that field separately.
     */
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveTask cacheState;

    /**
     * Shared theme checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ThemeChecker activityHelper;
    /**
     * Starts at -1, and onCreate fills it from AppInfo.getAppNameResId. The share paths pass it to
     * AppInfo.getAppName when they fall back to the app name.
     */
    int defaultColor;
    /**
     * Permission request code (1, 2 or 3) and track index waiting for a permission answer; -1 in
     * both means nothing is pending. They are set before any dialog opens, because the dialog
     * callbacks, onActivityResult and onRequestPermissionsResult read them later.
     */
    private int pendingRequestCode;
    private int pendingSoundType;
    /**
     * One reused toast, so rapid shuffle or repeat taps update a single toast's text instead of
     * creating a new toast each time.
     */
    private Toast toast;
    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int statusColor;
    /**
     * Accent taken by applyToolbarColors from the toolbar theme, with accentColor as its fallback.
     */
    private int toolbarColor;

    static {
        // Runs once when the class loads, so every instance shares the same ThemeChecker.
        Radio180600.enabled = true;
        Radio180600.activityHelper = new AndromoActivity.ThemeChecker();
    }

    /**
     * Only sets defaults and builds callbacks, because no views or services exist yet. -1 means
     * "none" for pendingRequestCode, pendingSoundType, displayRotation and autoPlayTrack. A
     * defaultColor of -1 tells onCreate to fill that field.
     */
    public Radio180600() {
        super();
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
        this.playerType = PlaybackSource.STREAM;
        this.toast = null;
        // Both color fields start at the same fixed value. applyToolbarColors replaces them once
        // colors are known. accentColor keeps this value if -1 is passed and the toolbar theme
        // attribute resolves to 0.
        this.accentColor = -536870913;
        this.toolbarColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.allowRingtone = false;
        this.allowNotificationSound = false;
        this.allowAlarmSound = false;
        this.allowShare = true;
        this.showShareAction = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the bind completes. It takes the AudioService from the project's
        // ServiceBinder, refreshes the UI at once, reconciles the two playlists, and then starts
        // any pending auto-play. A screen reopened during playback therefore shows the right
        // title, clock and buttons without waiting for a broadcast.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio180600.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio180600.this.serviceBound = true;
                Radio180600.this.refreshPlayerUi();
                // Restarts the blinking clock for a screen reopened while this playlist was
                // paused.
                if (Radio180600.this.audioService != null && Radio180600.this.isPlaylistActive() && Radio180600.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio180600.this.startBlinking();
                }
                if (Radio180600.this.playlist != null && Radio180600.this.audioService != null) {
                    final Playlist servicePlaylist = Radio180600.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes the activity's list
                    // without being told to play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio180600.this.audioService.setPlaylist(Radio180600.this.playlist);
                        Radio180600.this.audioService.playerType = 3;
                        Radio180600.this.audioService.setAutoStart(false);
                    }
                    else if (Radio180600.this.playlist.matches(servicePlaylist)) {
                        // The service already holds an equivalent playlist, so the activity adopts
                        // the service's instance. The current index and player state it shows are
                        // then the ones the service updates, and the adapter is pointed at the
                        // same object.
                        Radio180600.this.playlist = servicePlaylist;
                        Radio180600.this.audioService.playerType = 3;
                        Radio180600.this.audioService.setAutoStart(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio180600.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending AutoPlayTrack index wins over playFirstOnLoad. Both are cleared so
                    // a later reconnect does not restart playback. This block only runs once a
                    // playlist exists; otherwise refreshPlaylistAdapter handles these flags when
                    // the playlist arrives.
                    if (Radio180600.this.autoPlayTrack >= 0) {
                        Radio180600.this.playTrack(Radio180600.this.autoPlayTrack);
                        Radio180600.this.autoPlayTrack = -1;
                        Radio180600.this.playFirstOnLoad = false;
                    }
                    else if (Radio180600.this.playFirstOnLoad) {
                        Radio180600.this.playTrack(0);
                        Radio180600.this.playFirstOnLoad = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the last instance until onDestroy.
                Radio180600.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Once bound, the cache service is told which data files to use. selectFile gets
                // the shared cache file, and prefetchFile gets the one named for this screen.
                Radio180600.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio180600.this.cacheBound = true;
                Radio180600.this.audioCacheService.selectFile("audio_cache.dat");
                Radio180600.this.audioCacheService.prefetchFile("Radio180600_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio180600.this.cacheBound = false;
                Radio180600.this.cacheState = null;
            }
        };
        // Each tick sets the clock's visibility from titleBlinkOn and then flips the flag, so
        // consecutive ticks alternate visible and invisible. Nothing happens while the clock view
        // has not been found.
        this.blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio180600.this.currentTimeView != null) {
                    final TextView currentTimeView = Radio180600.this.currentTimeView;
                    int visibility;
                    if (Radio180600.this.titleBlinkOn) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Radio180600.this.titleBlinkOn ^= true;
                }
            }
        });
        // Asks the service for its position once a second. A position of -1 means none: the seek
        // bar gets -1 as given and the clock reads "0:00". Any other value goes to both the bar
        // and TimeFormatter.format. The ticker reposts itself only while isPlaying is true, so a
        // pause or stop ends the loop at the next tick.
        this.playbackTicker = new Runnable() {
            @Override
            public final void run() {
                if (Radio180600.this.audioService != null) {
                    if (Radio180600.this.seekBar != null) {
                        final int position = Radio180600.this.audioService.getPosition();
                        if (position != -1) {
                            Radio180600.this.seekBar.setProgress(position);
                            Radio180600.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio180600.this.seekBar.setProgress(position);
                            Radio180600.this.setCurrentTimeText("0:00");
                        }
                        if (Radio180600.this.audioService.isPlaying()) {
                            // With a seek bar the next tick is posted on the seek bar, otherwise
                            // on currentTimeView. onStop removes the ticker from both views for
                            // that reason.
                            Radio180600.this.seekBar.postDelayed(Radio180600.this.playbackTicker, 1000L);
                        }
                    }
                    else {
                        final int position = Radio180600.this.audioService.getPosition();
                        if (position != -1) {
                            Radio180600.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio180600.this.setCurrentTimeText("0:00");
                        }
                        if (Radio180600.this.audioService.isPlaying()) {
                            Radio180600.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one track, wrapped in the listening_to string. Example: title
     * "Song", artist "A", year "1999" and no album give "Song (A, 1999)"; a remote item gets a
     * space and its URI appended. With no title the URI alone is used, and with neither the
     * result is "", so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title is kept bare, so "Song" stays "Song"
                // with no empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // The first field present opens the list, and each later one is prefixed by ",
                    // ". Example: album "B" and year "2001" with no artist give "Song (B, 2001)";
                    // artist "A" with year "1999" gives "Song (A, 1999)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings grant, so the check passes.
     * From M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to expand the playlist and write it to
     * Radio180600_playlist.json. Unlike the in-place build in onCreate, this expander gets no
     * tracks: the resource array ids travel in the intent extras, and the expander carries shuffle
     * from getShuffleMode and repeat OFF. The spinner started here stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.VeldeRel.Radio180600.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio180600_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio180600/radio_playlist_635337_516441_180600";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // The built playlist is handed to the manager's static holder before the service starts.
        // The receivers later read the result back with getCurrentPlaylist.
        Radio180600_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180600_track_files);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180600_track_titles);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180600_track_descriptions);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180600_track_types);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180600_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. getPreferences, used for the
     * list position, is tied to this activity class. A named file is shared with any code that
     * opens the same name.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in priority order: the stored PLAYLIST_MODE, then the local playlist,
     * then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException. Example: with nothing stored, no playlist and a
     * bound service in SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        final String storedMode = this.getModePreferences().getString("PLAYLIST_MODE", null);
        if ((mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null) == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
     * phone. A false result hides the ringtone menu entry and makes setAsSound refuse type 1.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Collapses the refresh action view when the menu exists, and always clears progressPending so
     * onCreateOptionsMenu will not restart the spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * True for a non-null URI that differs from lastHtml. Example: with lastHtml null, any
     * non-null URI counts as new; once lastHtml holds text equal to the URI, a later request for
     * that URI does not.
     */
    private boolean isNewStatus(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Gate for nearly every UI update here. It is true only when a service is connected, the
     * activity has a playlist, and the service's playlist matches it. While the service plays
     * another screen's playlist, this screen's controls stay idle.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to read Radio180600_playlist.json with the given maximum age in
     * milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
     * answers the second by calling expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.VeldeRel.Radio180600.PlaylistManager.action.LOAD", null, this, Radio180600_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180600_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Moves the local cursor first, then hands the whole playlist to the service and starts it at
     * the track index. Nothing beyond the cursor move happens when the adapter has no item at trackIndex or
     * the service is not connected. Clearing trackTitleView makes the next refreshPlayerUi look
     * the view up and write the new title. Binding here sets serviceStarting so onStart does not
     * bind a second time.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Copies service state into the title, clock and buttons, and does nothing unless
     * isPlaylistActive. The title is written only when trackTitleView is null, which is how
     * playTrack and onStop ask for a rewrite. A position of -1 shows "0:00", and a service with no
     * track shows "0:00" too.
     */
    private void refreshPlayerUi() {
        if (this.audioService == null || !this.isPlaylistActive()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            String text;
            if (position != -1) {
                text = TimeFormatter.format(position);
            }
            else {
                text = "0:00";
            }
            this.setCurrentTimeText(text);
            // The ticker is removed before it is reposted, so repeated refreshes leave one pending
            // tick instead of stacking several a second.
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.removeCallbacks(this.playbackTicker);
                this.currentTimeView.postDelayed(this.playbackTicker, 1000L);
            }
        }
        else {
            this.setCurrentTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
     * row that savePlaybackState stored under listIndex, which is 0 when nothing is stored.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio180600));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play runs only when both a playlist and a service exist; otherwise the
        // flags wait for onServiceConnected. It starts playback only if the service is stopped, or
        // paused on a different playlist, so a running session is not interrupted. Example:
        // service paused on this same playlist with autoPlayTrack 2 gives no playback, yet
        // autoPlayTrack is still reset to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With neither autoPlayTrack nor playFirstOnLoad pending, the method ends here and
                // playFirstOnLoad stays false.
                if (!this.playFirstOnLoad) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * Moves the service onto a newly loaded playlist while keeping its place. A service with no
     * playlist gets newPlaylist as is. If the service's playlist is not the activity's previous
     * one but matches newPlaylist, its current index is carried across. A service playlist that
     * does not match newPlaylist ends the method without installing anything. Before setPlaylist,
     * the service's player state is copied onto newPlaylist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.initialize();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only while it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in newPlaylist, first as an
                    // item and then by URI. Example: old index -1 and a current item with uri
                    // "b.mp3" at position 2 of newPlaylist gives 2. An index not valid for
                    // newPlaylist is ignored, and its own index stays.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service gives for that name.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * After stopping the timer the clock is forced visible, because the last tick may have left it
     * hidden. With no clock view the timer is left running.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on demand because onStop clears the field, then resets both the bar
     * and the clock to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Saves the first fully visible row for refreshPlaylistAdapter, or 0 when no row is fully
     * visible. It also saves the playlist's player state name and current index. Nothing is
     * written without a layout manager, and commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            final int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                listIndex = firstVisiblePosition;
            }
            else {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager's static holder, then asks the manager service to write it
     * to Radio180600_playlist.json. The receiver registers for PLAYLIST_SAVED but takes no action
     * on it.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.VeldeRel.Radio180600.PlaylistManager.action.SAVE", null, this, Radio180600_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180600_playlist.json");
        Radio180600_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and phone service for ringtones (type 1). Each failure shows a toast. selectionType
     * must be 1, 2 or 4, because the error messages call getSoundTypeName, which throws for any
     * other value.
     */
    private void setAsSound(final int selection, final int selectionType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(selection)) {
                    item = this.playlist.getItem(selection);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot become a sound; the message names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(selectionType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && selectionType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item itself, the playlist folder and the sound
                        // type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", selectionType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(selectionType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the clock view lazily because it lives in the inflated controls and may be absent.
     * With no view the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the stored REPEAT_MODE, then
     * shows the message if there is one. Menu callers pass null to stay silent, and button taps
     * pass a confirmation string.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Unlike setRepeatMode, which calls a service setter, this writes the mode straight into the
     * service's playlist object. The PLAYLIST_MODE saved here is what getShuffleMode reads first,
     * so it outranks any playlist's own mode on the next load.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Last step before setAsSound: it needs external storage permission. It stores the request
     * code and track index first, because every path that continues later reads them from the
     * fields. Three paths follow: a rationale dialog, a direct system prompt, or acting at once
     * when the permission is already granted.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingSoundType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSoundType = pendingSoundType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // With a rationale to show, the request waits for the user. OK asks the system
                // using the stored request code. Cancel, any other button or dismissal clears the
                // pending pair.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio180600.this.pendingRequestCode = -1;
                                Radio180600.this.pendingSoundType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio180600.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio180600.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio180600.this.pendingRequestCode = -1;
                                Radio180600.this.pendingSoundType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio180600.this.pendingRequestCode = -1;
                        Radio180600.this.pendingSoundType = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt opens directly; onRequestPermissionsResult
            // finishes the job and clears the pending pair.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // The permission is already held. Request code 1 maps to sound type 1, 2 to 2, and 3 to 4.
        // Example: alarm request 3 for track 5 calls setAsSound(5, 4). Any other code does
        // nothing, and the pending pair is cleared afterwards.
        int ringtoneType;
        switch (pendingRequestCode) {
            case 1:
                this.setAsSound(pendingSoundType, 1);
                break;
            case 2:
                ringtoneType = 2;
                this.setAsSound(pendingSoundType, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                this.setAsSound(pendingSoundType, ringtoneType);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    /**
     * Stores the text before touching the view, so statusText survives even when the title view is
     * absent. The view is looked up again after onStop or playTrack clears it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Expands the refresh action view at once if the menu item exists. Otherwise it sets
     * progressPending so onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void showRefreshProgress() {
        boolean progressPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * Ignores null or empty text; otherwise it creates the toast once and replaces its text on
     * each later call.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The playing flag is ANDed with isPlaylistActive, so a service playing another playlist shows
     * Play here. When both views exist, exactly one of Play and Pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && this.isPlaylistActive());
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An argument of -1 means "use the toolbar_theme text color"; if that attribute resolves to 0,
     * accentColor keeps its earlier value. toolbarColor then becomes the theme's accent, with
     * accentColor as fallback. accentColor tints the play, pause and stop icons and colors the
     * title and clock. Example: a swatch text color other than -1 is used directly.
     */
    private void applyToolbarColors(final int accentColor) {
        if (accentColor == -1) {
            int n = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (n != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, n));
                this.accentColor = n;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.toolbarColor = this.accentColor;
        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }
        // ImageButton extends ImageView, so these casts accept the same views that onCreate finds
        // as buttons.
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.accentColor);
        }
        final TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }
        final ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio180600_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen is reachable is answered by the shared ThemeChecker under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio180600.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system settings
     * screen. On return the grant is checked again, not taken from resultCode. If it is granted
     * and a request is still pending, the flow continues to the storage permission step; otherwise
     * the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play gives the service the activity's playlist and starts at
     * its current index, or 0 with no playlist. Pause and Stop send the service's own action
     * intents, and all three do nothing before the service connects.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
                    intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and Next drive the service only when it is playing this playlist.
                // Otherwise only the local cursor moves and the list redraws, and nothing plays.
                // With no playlist an error toast is shown.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads getShuffleMode, so a stored PLAYLIST_MODE decides the current
                // state even when the playlist says otherwise.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id chooses the action.
     * onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4 with that index. An item id of -1 and
     * unknown groups go to the superclass. Most groups return true at once; the play groups and a
     * started download break out of the switch and return true after it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int id = menuItem.getGroupId();
            switch (id) {
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    break;
                }
                // Stores the item and shows the wait dialog. onPrepareDialog for id 3 then starts
                // the lookup that fills the info dialog.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Permission order for the sound groups: from Build.VERSION_CODES.M on,
                // write-settings access comes first through the settings screen. Storage
                // permission follows in setSoundWithPermission, and only then setAsSound runs. The
                // group number is also the request code, and the item id is the track index.
                case 1: {
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.allowAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                // Shares one track as plain text. When buildNowPlayingText gives nothing, the app
                // name fills the listening_to template. A missing item or playlist only shows a
                // toast, and no share screen opens.
                case 4: {
                    if (this.allowShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String listeningToText = this.buildNowPlayingText(item);
                                if (listeningToText.length() == 0) {
                                    listeningToText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                case 16: {
                    // Pause and stop from the menu act only when the chosen row is the current
                    // track of the playlist the service is playing; any other row is ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Resets saved progress. For the current track of the active playlist, the service
                // track is reset and, if the cache is bound, its cache progress is set to 0. For
                // any other track only the cache progress is reset, which needs the cache service.
                // Example: a non-current row with the cache unbound changes nothing and the list
                // is not redrawn.
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    }
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                // Downloads a non-stream, downloadable track and then plays it. The PLAY pending
                // intent carries the track index, player type, playlist id, manager prefix, title
                // and a nested pending LOAD intent. Each PendingIntent gets its own request code
                // from NotificationIds.next, because PendingIntents with equal intents and the
                // same request code would resolve to one.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            final int requestCode = NotificationIds.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180600_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.VeldeRel.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio180600_PlaylistManager.createLoadIntent(this, "Radio180600_playlist.json");
                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound, the download goes through its method.
                            // Otherwise a DOWNLOAD intent starts the service with autoplay and the
                            // same play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFileI(item.uri, false, true, playPendingIntent);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                            break;
                        }
                    }
                    return true;
                }
                // Downloads without autoplay, by a direct call when the cache is bound or by
                // intent otherwise. Streams and items that are not downloadable are ignored.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs a bound cache service; this group has no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                }
                case 19: {
                    // Deletes the cached copy, by a direct call when the cache is bound or by a
                    // DELETE intent otherwise.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. The list
     * is wired before any playlist arrives. Instance state is restored before the playlist is
     * loaded, so the loader knows the max age and whether a dialog is pending.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio180600_activity_title);
        // Replaces the stub with the radio controls; NO_ID leaves the inflated root with the id
        // from its own layout. A null inflate result hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in several handlers, so the
        // layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        boolean showingTrackInfo = false;
        // Restores the info dialog contents, status text and refresh flags saved by
        // onSaveInstanceState. A parcelled pending item marks an interrupted lookup.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // playFirstOnLoad is true only when there is no saved state and the intent did not come
        // from a notification. Example: a rotation (bundle present) gives false, and a
        // notification tap with fromNotification true also gives false.
        if (bundle == null && !fromNotification) {
            fromNotification = true;
        }
        else {
            fromNotification = false;
        }
        this.playFirstOnLoad = fromNotification;
        // If the manager is idle, an expandable playlist is loaded from its saved file. It accepts
        // a copy up to one day old (86400000 ms), or uses a max age of 0 when the info dialog is
        // showing or being restored. A non-expandable playlist is built here from the four
        // resource arrays and shown at once.
        if (!Radio180600_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180600_track_types, R.array.Radio180600_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio180600/radio_playlist_635337_516441_180600";
                final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio180600_track_files, R.array.Radio180600_track_titles, R.array.Radio180600_track_descriptions, R.array.Radio180600_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is still busy with an earlier request. A fresh start recomputes the
            // expandable flags, a recreation keeps the restored ones, and an expansion in progress
            // gets its spinner back. The pending broadcast delivers the playlist later.
            if (bundle == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180600_track_types, R.array.Radio180600_track_files));
            }
            if (Radio180600_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies the swatch.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate wait shown during the lookup.
     * Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not restored. Cancelling
     * dialog 3 cancels the lookup, clears the pending item and removes the dialog; with no lookup
     * running it does nothing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio180600.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio180600.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio180600.this.trackInfoTask != null) {
                            Radio180600.this.trackInfoTask.cancel(true);
                            Radio180600.this.trackInfoTask = null;
                            Radio180600.this.pendingTrackItem = null;
                            Radio180600.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the action bar while showShareAction is set and removed otherwise. The
     * refresh item exists only while needRefresh is true, and finding it replays a spinner request
     * that arrived before the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and the blink timer, and drops the service reference. Unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position first so the rebuilt
     * list can scroll back, then starts an expansion. The repeat entries need a playlist and go to
     * the superclass without one.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Builds share text from the service when it has a track. Its now-playing text is
            // wrapped in listening_to, unless it equals no_track, and the item URI is added when
            // the item is shareable. Example: text "Song" and URI "U" give the filled template
            // followed by " U". Without a service track, the playlist's current item goes through
            // buildNowPlayingText. An empty result falls back to the app name.
            case R.id.share: {
                String listeningToText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningToText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = listeningToText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor)) : listeningToText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries return false after applying the mode, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving here keeps the list position and player state in case the process ends while the
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 3 it starts the lookup for
     * pendingTrackItem; for dialog 2 it copies the stored fields into the info view. Other ids are
     * left as the superclass prepared them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            final AudioItem audioItem = this.pendingTrackItem;
            // No item means a recreated wait dialog with nothing to wait for. Its removal is
            // posted so it runs after this prepare call has returned.
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio180600.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // For live streams, a URI that isNewStatus accepts starts a LiveStreamInfoTask. An
            // unchanged URI opens the dialog at once with StreamInfo.empty(), showing only the
            // title and description.
            if (audioItem.type.isLiveStream()) {
                if (this.isNewStatus(audioItem.uri)) {
                    this.pendingTrackItem = audioItem;
                    final LiveStreamInfoTask.DownloadListener streamListener = new LiveStreamInfoTask.DownloadListener() {
                        @Override
                        public void onDownloaded(final StreamInfo info) {
                            Radio180600.this.showTrackInfo(audioItem, info);
                        }
                        @Override
                        public void onError(final String html, final int code) {
                            // Only codes -3 and -1 keep the HTML; other codes leave lastHtml unchanged.
                            if (code == -3 || code == -1) {
                                Radio180600.this.lastHtml = html;
                            }
                        }
                    };
                    final LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(streamListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { audioItem.uri });
                    return;
                }
                this.showTrackInfo(audioItem, StreamInfo.empty());
                return;
            }
            this.pendingTrackItem = audioItem;
            // Shared by the asset and remote lookups. It closes the wait dialog, clears the lookup
            // fields, fills the tag fields and opens dialog 2 at the top.
            final TrackInfoCallback listener = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(final TrackInfo info) {
                    // A null info (tags unreadable) blanks artist, album and year, so the dialog
                    // shows the title and description alone.
                    Radio180600.this.removeDialog(3);
                    Radio180600.this.trackInfoTask = null;
                    Radio180600.this.pendingTrackItem = null;
                    Radio180600.this.trackInfoTitle = audioItem.title;
                    Radio180600.this.trackInfoArtist = info != null ? info.artist : "";
                    Radio180600.this.trackInfoAlbum = info != null ? info.album : "";
                    Radio180600.this.trackInfoYear = info != null ? info.year : "";
                    Radio180600.this.trackInfoShoutcast = "";
                    Radio180600.this.trackInfoDescription = audioItem.description;
                    Radio180600.this.trackInfoScrollY = 0;
                    Radio180600.this.showingTrackInfo = true;
                    Radio180600.this.showDialog(2);
                }
            };
            // Bundled assets are opened relative to the playlist folder: folder "F" and uri
            // "a.mp3" give "F/a.mp3", while an empty or null folder uses the uri alone. A file
            // that cannot be opened clears the lookup state and removes the wait dialog on the
            // next handler turn, and no info dialog appears.
            if (audioItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                this.trackInfoTask = assetInfoTask;
                try {
                    final String uri = audioItem.uri;
                    final String folder = this.playlist.folder;
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio180600.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
            }
            // Any other item is looked up from its URI.
            final RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
            this.trackInfoTask = urlInfoTask;
            urlInfoTask.execute(new String[] { audioItem.uri });
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Fills dialog 2 only while showingTrackInfo is set. A missing title shows
            // track_has_no_title. Each other section shows its heading, divider and text when its
            // value is non-empty and is set to GONE otherwise, so the dialog closes up around
            // missing data.
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the offset saved in onSaveInstanceState.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio180600.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type: 3 to 4, 2 to 2 and 1 to 1. It acts only when the
     * first result is granted, and a denial does nothing. The pending pair is cleared after every
     * outcome, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 1);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    /**
     * Back from the background with an expandable playlist: status EXPANDED expands again, SAVED
     * reloads a copy up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio180600_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The pending item is stored only while a lookup runs, and
     * the scroll offset only while the info dialog is visible; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers, which onStop undoes. The audio
     * bind is skipped while bound or already starting. On a first start the closing
     * refreshPlayerUi does nothing because audioService is still null. After a restart the earlier
     * reference is still set, so the UI is refreshed from it before the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackSource(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null. onStop unregisters it and nulls
        // the field, so each start registers one of each.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.VeldeRel.Radio180600.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The sync
     * task is cancelled and all bindings and receivers are released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio180600_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or a bind is pending, and resets serviceStarting so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The ticker may be queued on either the clock or the seek bar, so it is removed from
        // both.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.playbackTicker);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.playbackTicker);
        }
        // Clearing these makes the next refresh look the views up again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A status color of -1 leaves the controls' background unchanged. The text color goes to
     * applyToolbarColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int statusColor, final int textColor) {
        if (statusColor != -1) {
            this.statusColor = statusColor;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.statusColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Built on each long-press. The info entry appears only when the row has an item. The ringtone
     * entry also needs phone service, since setAsSound refuses ringtones without it. The group ids
     * are what onContextItemSelected switches on, and the item id is the row index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "radio_event" on every call.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the pending pair, then asks the user before opening the system write-settings screen
     * for package com.VeldeRel with request code 50, and onActivityResult resumes the flow.
     * Cancel, any other button or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingSoundType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSoundType = pendingSoundType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio180600.this.pendingRequestCode = -1;
                        Radio180600.this.pendingSoundType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.VeldeRel"));
                        Radio180600.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio180600.this.pendingRequestCode = -1;
                        Radio180600.this.pendingSoundType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio180600.this.pendingRequestCode = -1;
                Radio180600.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, 3 included, throws IllegalArgumentException, which is why request code 3
     * becomes type 4 before it reaches setAsSound.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Ends a live-stream lookup. The lookup fields are cleared at once, and the dialog swap is
     * posted to the handler. A non-empty StreamInfo adds its song title after a blank line and
     * builds a status block; an empty or null one leaves the title as is. Artist, album and year
     * are blanked for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio180600.this.removeDialog(3);
                    String shoutcastText;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio180600.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            Radio180600.this.trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline, and any other value as online. Example:
                        // status 1 with 12 current, 9 unique, 40 peak and 100 max listeners at
                        // bitrate 128 gives five lines: online, then the listener, peak, max and
                        // bitrate lines filled with those numbers.
                        if (streamInfo.status != 0) {
                            shoutcastText = Radio180600.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcastText = Radio180600.this.getString(R.string.metadata_status_offline);
                        }
                        shoutcastText = shoutcastText + lineSeparator + Radio180600.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator + Radio180600.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator + Radio180600.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator + Radio180600.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    else {
                        Radio180600.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Radio180600.this.trackInfoShoutcast = shoutcastText;
                    Radio180600.this.trackInfoArtist = "";
                    Radio180600.this.trackInfoAlbum = "";
                    Radio180600.this.trackInfoYear = "";
                    Radio180600.this.trackInfoDescription = audioItem.description;
                    Radio180600.this.trackInfoScrollY = 0;
                    Radio180600.this.showingTrackInfo = true;
                    Radio180600.this.showDialog(2);
                    Radio180600.this.isNewStatus(audioItem.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with playback. The activity field must be set before execute. The Boolean result tells
     * onPostExecute whether to redraw the list, and isCancelled is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180600 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                final boolean networkAvailable = NetworkPolicy.isDownloadAllowed();
                // With a bound audio service, each downloaded track's overwrite flag is checked
                // against its file and its state against playback. The current track of the active
                // playlist is then marked PLAYING, STREAMING or PAUSED.
                if (this.activity.audioService != null) {
                    final boolean active = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem track = this.activity.playlist.getItem(n);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // An overwrite flag whose file is gone, or whose storage is
                                // unavailable, is cleared. A DOWNLOADED record without the flag
                                // gets it when the file exists and drops to NONE when it does not,
                                // and both count as changes. Example: a DOWNLOADED item whose file
                                // exists ends with overwrite true and sets changed.
                                if (item.overwrite) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setItemOverwrite(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemOverwrite(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued items start downloading when downloads are allowed. A
                                // record still marked PLAYING or STREAMING for a track that is not
                                // the one playing here is set to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current track that is neither playing nor paused keeps its record
                            // as it is.
                            if (active && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run, and playback states are
                    // left alone.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem track = this.activity.playlist.getItem(n);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(uri);
                                if (item.overwrite) {
                                    if (storageAvailable && this.activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemOverwrite(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cacheFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemOverwrite(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, and ignores every broadcast while the service's
     * playlist is not this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Radio180600.this.isPlaylistActive()) {
                if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.VeldeRel.extra.STATE");
                    intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the Pause button with the clock at zero.
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track. Playing refreshes everything, and Paused starts the blinking
                    // clock. The list is redrawn after any state change so the row indicators
                    // follow.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing: {
                            if (Radio180600.this.audioService != null) {
                                Radio180600.this.setTrackTitle(Radio180600.this.audioService.getNowPlayingText());
                            }
                            Radio180600.this.updatePlayPauseButtons(true);
                            Radio180600.this.stopBlinking();
                            if (Radio180600.this.seekBar != null) {
                                Radio180600.this.seekBar.setProgress(0);
                            }
                            Radio180600.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Radio180600.this.resetProgress();
                            Radio180600.this.updatePlayPauseButtons(false);
                            Radio180600.this.stopBlinking();
                            if (Radio180600.this.statusText != null && !Radio180600.this.statusText.equals(Radio180600.this.getString(R.string.no_track))) {
                                Radio180600.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Radio180600.this.refreshPlayerUi();
                            Radio180600.this.updatePlayPauseButtons(true);
                            Radio180600.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Radio180600.this.updatePlayPauseButtons(false);
                            Radio180600.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Radio180600.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio180600.this.seekBar != null) {
                        // The seek position defaults to 0 when the extra is absent.
                        final int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                        Radio180600.this.seekBar.setProgress(position);
                        Radio180600.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio180600.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0)));
                    }
                }
                else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped and the title is not no_track is replaced by an empty title, so a
                    // stopped player stays blank.
                    String text = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Radio180600.this.audioService != null && Radio180600.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio180600.this.statusText != null && !Radio180600.this.statusText.equals(Radio180600.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Radio180600.this.getString(R.string.no_track);
                    }
                    Radio180600.this.setTrackTitle(text);
                }
                else if (!"com.VeldeRel.broadcast.TRACK_CHANGED".equals(action) && "com.VeldeRel.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered but takes no branch. ERROR puts a non-null
                    // message into the title.
                    final String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio180600.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the manager's results and installs the new playlist in the activity, the adapter
     * and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist field is replaced, so it compares
                // the service's playlist with the previous local one. A service with no playlist
                // is always updated.
                final boolean updateService = Radio180600.this.audioService != null && (Radio180600.this.audioService.getPlaylist() == null || Radio180600.this.audioService.getPlaylist().matches(Radio180600.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap, so without a stored mode it comes from the old
                // playlist; repeat is reset to OFF.
                final Playlist.ShuffleMode shuffleMode = Radio180600.this.getShuffleMode();
                final Playlist loaded = Radio180600_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio180600.this.playlist = loaded;
                    Radio180600.this.playlist.repeatMode = repeatMode;
                    Radio180600.this.playlist.shuffleMode = shuffleMode;
                    Radio180600.this.syncServicePlaylist(Radio180600.this.playlist);
                    Radio180600.this.refreshPlaylistAdapter();
                    // A newly loaded playlist is saved straight back, which refreshes the stored
                    // copy.
                    Radio180600.this.savePlaylist();
                    if (updateService) {
                        Radio180600.this.audioService.setPlaylist(Radio180600.this.playlist);
                        Radio180600.this.audioService.playerType = 3;
                    }
                    Radio180600.this.refreshPlayerUi();
                    if (Radio180600.this.audioService != null && Radio180600.this.isPlaylistActive() && Radio180600.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio180600.this.startBlinking();
                    }
                }
            }
            else if ("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved copy, so the playlist is expanded instead.
                Radio180600.this.expandPlaylist();
            }
            else if ("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Radio180600.this.audioService != null && (Radio180600.this.audioService.getPlaylist() == null || Radio180600.this.audioService.getPlaylist().matches(Radio180600.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio180600.this.getShuffleMode();
                final Playlist expanded = Radio180600_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio180600.this.playlist = expanded;
                    Radio180600.this.playlist.repeatMode = repeatMode;
                    Radio180600.this.playlist.shuffleMode = shuffleMode;
                    Radio180600.this.syncServicePlaylist(Radio180600.this.playlist);
                    Radio180600.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio180600.this.audioService.setPlaylist(Radio180600.this.playlist);
                        Radio180600.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Radio180600.this.hideRefreshProgress();
            }
            else if ("com.VeldeRel.Radio180600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.VeldeRel.Radio180600.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. Only ERROR_EXPANDING changes the UI, by hiding the
                // spinner.
                final String statusName = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Radio180600.this.hideRefreshProgress();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VeldeRel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}

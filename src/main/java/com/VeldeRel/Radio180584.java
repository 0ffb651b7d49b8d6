/*
 * Runs a playlist screen that lists tracks, plays them through a bound AudioService, and offers
 * track details, ringtone, share and download actions. onCreate inflates the controls and then
 * either builds the playlist from resource arrays or asks the playlist manager service to load or
 * expand it. onStart binds the player and registers local broadcast receivers, and onStop saves,
 * unbinds and unregisters them again. The playlist field is shared by the buttons, the service
 * connection and the receivers, which adopt the manager's current playlist whenever it reports a
 * load or an expansion. A track-details request goes from a context menu pick to a progress
 * dialog, then a background task and a listener, and ends in the trackInfo fields that the info
 * dialog reads.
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

public class Radio180584 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
    private static boolean debugEnabled = true;
    /**
     * One instance is shared by every instance of this activity, and isParentReachable asks it
     * about the "material" style.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Holds the background colour of the control bar. It is written only when onToolbarSwatchReady
     * receives a colour other than -1, so the previous value stays otherwise.
     */
    private int controlsBackgroundColor;
    /**
     * Starts at -1, and onCreate replaces it with AppInfo.getAppNameResId when it is still -1.
     * Both share actions pass it to AppInfo.getAppName to build the fallback "listening to" text.
     */
    int themeColorIndex = -1;
    /**
     * Request code of a ringtone action that is waiting on a permission: 1 ringtone, 2
     * notification sound, 3 alarm sound, and -1 for none. It has to survive the trip to the system
     * settings screen so that onActivityResult can continue the same action.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track that waits to be set as a sound.
     * requestStoragePermission and onRequestPermissionsResult pass it to setRingtoneFromTrack as
     * the track index. It is reset to -1 together with pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlaybackSource streamType = PlaybackSource.STREAM;
    /**
     * Filled in by playerConnection once the bind completes and set to null in onDestroy. Until
     * the bind completes it is null, so the code checks it before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled in by cacheConnection. The download, cancel and delete menu actions call it directly
     * when it is present, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created in onCreate. onStart registers the receivers with it and onStop unregisters them, so
     * onStart depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and set to null in onStop, which keeps a background pass from outliving the
     * visible screen.
     */
    private Radio180584.PlaylistCacheTask cacheTask;
    /**
     * The activity's own copy of the playlist. The service connection may replace it with the
     * service's matching playlist, and PlaylistManagerReceiver replaces it with the manager's
     * current playlist after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * A single Toast that is reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Set to null when the cache service disconnects.
     */
    private ActiveTask pendingDialog;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Looked up in onCreate without a null check. playTrack, the receivers and the prev and next
     * buttons all reach its adapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and set to null in onStop.
     * When it is null, position updates fall back to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Tint for the control icons and the title and time texts. applyToolbarColors overwrites it
     * from the toolbar theme or from the swatch.
     */
    private int textColor = -536870913;
    /**
     * applyToolbarColors sets it from the toolbar theme's accent, or leaves it equal to textColor
     * when no toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Becomes true only inside onServiceConnected and false on disconnect or in onStop. playTrack
     * checks it to decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been sent but not yet answered, so onStart does not bind a second time.
     * onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start out false, and share
     * starts out true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action stays in the options menu or is removed from it.
     */
    private boolean shareMenuShown = true;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
     */
    private boolean configRetained;
    /**
     * Flipped by each tick of the blinker, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. The
     * playlist is then loaded, expanded and saved through that service instead of being built in
     * onCreate. The value is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that does not come from a notification. The first
     * track then starts once both the service and the playlist exist, and the flag is cleared when
     * that check runs.
     */
    private boolean autoPlayPending;
    /**
     * Created on the thread that builds the activity. Task callbacks post dialog changes through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It takes
     * priority over autoPlayPending and is consumed the first time the auto-play check runs.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    private int rotation = -1;
    /**
     * Remembers that the refresh progress should be shown once the menu item exists.
     * showRefreshMenuItem sets it when the item is still missing, and onCreateOptionsMenu replays
     * it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored, so the title survives recreation, and the Stopped branch compares it with the "no
     * track" string.
     */
    private String statusText;
    /**
     * URL whose stream statistics request last failed. hasNewHtml returns false for it, so a
     * second request is skipped. Being volatile, a write from one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog (id 2) should be shown. Its OK and cancel handlers clear it, and
     * it is saved, so recreation can restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is saved as a parcelable under "GettingTrackInfo",
     * and onCreate treats its presence as a request already in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * The view that onCreateDialog inflates for dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the info dialog. showTrackInfo or TrackMetadataListener fills these fields before
     * showDialog(2), onPrepareDialog reads them, and they are saved across recreation. An empty or
     * null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. It is captured in onSaveInstanceState, restored
     * after layout in onPrepareDialog, and reset to 0 whenever new content is shown.
     */
    int trackInfoScrollY;
    /**
     * Receives the AudioService binder and keeps the activity's playlist and the service's
     * playlist in step.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and reconciles the two playlists. If the
        // service holds a non-empty playlist that matches ours, its object replaces ours, so both
        // share one current index and state. If the service holds no playlist or an empty one,
        // ours is handed over. Any requested auto-play then runs, because playTrack needs the
        // service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio180584.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio180584.this.serviceBound = true;
            // This runs before the reconciliation below, and it returns early unless the service
            // already plays a playlist that matches ours.
            Radio180584.this.refreshPlaybackUi();
            // Blinking resumes when the service is paused on our playlist, because a new activity
            // instance starts with the time view steady.
            if (Radio180584.this.audioService != null && Radio180584.this.isPlayingCurrentPlaylist() && Radio180584.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio180584.this.blinker != null) {
                Radio180584.this.blinker.start();
            }

            if (Radio180584.this.playlist != null && Radio180584.this.audioService != null) {
                Playlist servicePlaylist = Radio180584.this.audioService.getPlaylist();
                // An empty service playlist (size 0) is handled like a missing one, so ours
                // replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service plays a different, non-matching playlist, nothing changes
                    // here, so that playback goes on untouched.
                    if (Radio180584.this.playlist.matches(servicePlaylist)) {
                        Radio180584.this.playlist = servicePlaylist;
                        Radio180584.this.audioService.playerType = 3;
                        Radio180584.this.audioService.setAutoStart(false);
                        // The adapter is pointed at the service's object, so list highlighting
                        // follows the service's current index.
                        AudioListAdapter adapter = (AudioListAdapter) Radio180584.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio180584.this.audioService.setPlaylist(Radio180584.this.playlist);
                    Radio180584.this.audioService.playerType = 3;
                    Radio180584.this.audioService.setAutoStart(false);
                }

                // The explicit track from the intent wins over the generic first-track start. Both
                // flags are cleared, so a later refreshPlaylistView does not start playback a
                // second time.
                if (Radio180584.this.autoPlayTrack >= 0) {
                    Radio180584.this.playTrack(Radio180584.this.autoPlayTrack);
                    Radio180584.this.autoPlayTrack = -1;
                    Radio180584.this.autoPlayPending = false;
                } else if (Radio180584.this.autoPlayPending) {
                    Radio180584.this.playTrack(0);
                    Radio180584.this.autoPlayPending = false;
                }

            }
        }

        // Only the flag changes here. onStop still unbinds if bindRequested is set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio180584.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, then points the service at its data file and asks it
     * to prefetch this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio180584.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio180584.this.cacheBound = true;
            // selectFile runs before prefetchFile, and both take fixed file names.
            Radio180584.this.audioCacheService.selectFile("audio_cache.dat");
            Radio180584.this.audioCacheService.prefetchFile("Radio180584_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also drops pendingDialog.
            Radio180584.this.cacheBound = false;
            Radio180584.this.pendingDialog = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the time view when blinkState is true and hides it otherwise, then flips
        // the flag, so successive ticks alternate. Nothing happens before the time view has been
        // looked up.
        @Override
        public final void run() {
            if (Radio180584.this.timeCurrentView != null) {
                Radio180584.this.timeCurrentView.setVisibility(Radio180584.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Radio180584.this.blinkState = !Radio180584.this.blinkState;
            }

        }
    });

    /**
     * Polls the service position once a second while it plays. It writes the formatted position,
     * or "0:00" when the service reports -1, and re-posts itself only while isPlaying() is true,
     * so the loop ends by itself on pause or stop. It posts through the seek bar when one exists,
     * and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Radio180584.this.audioService != null) {
                if (Radio180584.this.seekBar != null) {
                    position = Radio180584.this.audioService.getPosition();
                    // -1 is the service's "no position" answer. For example, 65000 would be shown
                    // by TimeFormatter, while -1 is shown as "0:00".
                    if (position != -1) {
                        Radio180584.this.seekBar.setProgress(position);
                        Radio180584.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio180584.this.seekBar.setProgress(position);
                        Radio180584.this.setTimeText("0:00");
                    }

                    if (Radio180584.this.audioService.isPlaying()) {
                        Radio180584.this.seekBar.postDelayed(Radio180584.this.progressUpdater, 1000L);
                    }

                } else {
                    position = Radio180584.this.audioService.getPosition();
                    if (position != -1) {
                        Radio180584.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio180584.this.setTimeText("0:00");
                    }

                    if (Radio180584.this.audioService.isPlaying()) {
                        Radio180584.this.timeCurrentView.postDelayed(Radio180584.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title followed by "(artist, album, year)" with
     * empty parts left out, then the URI when the item has a shareable URL, all wrapped in
     * R.string.listening_to. For example, title "Song", no artist, album "LP" and year "1999" give
     * "Song (LP, 1999)". Without a title the URI is used alone, and with neither an empty string
     * comes back, so callers can pick their own fallback.
     */
    private String getShareText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists. A title with no
                // artist, album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // When an artist is present it comes first, and album and year follow with ",
                    // " separators. For example, "A", "B", "C" give "Song (A, B, C)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The URI follows the title after one space, and only when hasShareableUrl allows
                // it.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text gives an empty result instead of a half-filled "listening to" sentence.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }


    /**
     * Records the request code and the track index, then makes sure WRITE_EXTERNAL_STORAGE is
     * granted. If the platform wants a rationale, a dialog explains it first. Its OK button asks
     * for the permission, while cancel or dismissal clears the pending state. If the permission is
     * already held, setRingtoneFromTrack runs at once with the RingtoneManager type that matches
     * the request code. The answer to a real request arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int ringtoneType) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the requestCode stored at the top of this
                                // method, and onRequestPermissionsResult uses it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio180584.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio180584.this.pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button value fall through to
                            // clearing the pending request.
                            default:
                                Radio180584.this.pendingPermissionRequest = -1;
                                Radio180584.this.pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio180584.this.pendingPermissionRequest = -1;
                        Radio180584.this.pendingRingtoneType = -1;
                    }
                });
                // The return leaves the pending fields set, because the answer to the permission
                // request is handled later.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to sound types this way: 1 ringtone, 2 notification, 3 alarm. Any
        // other code does nothing except clear the pending state.
        switch (requestCode) {
            case 1:
                this.setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge travels as the
     * millisecond age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadPlaylist = new Intent("com.VeldeRel.Radio180584.PlaylistManager.action.LOAD", null, this, Radio180584_PlaylistManager.class);
        loadPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180584_playlist.json");
        loadPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadPlaylist);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the handler: it removes
     * progress dialog 3, fills the trackInfo fields and shows dialog 2. Live streams and failed
     * tag lookups both end here.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio180584.this.removeDialog(3);
                    String shoutcast;

                    // A null value or the marker from StreamInfo.empty() selects the plain branch,
                    // which shows only the item title and description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String separator = System.getProperty("line.separator");

                        // A non-empty stream song title is appended after a blank line. For
                        // example, "Station" and "Song" become "Station", an empty line, and
                        // "Song".
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio180584.this.trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            Radio180584.this.trackInfoTitle = item.title;
                        }

                        // Five lines, joined with the platform line separator: online or offline
                        // (a status of 0 means offline), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast = Radio180584.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Radio180584.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + separator + Radio180584.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + separator + Radio180584.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + separator + Radio180584.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    } else {
                        Radio180584.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio180584.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections for this path.
                    Radio180584.this.trackInfoArtist = "";
                    Radio180584.this.trackInfoAlbum = "";
                    Radio180584.this.trackInfoYear = "";
                    Radio180584.this.trackInfoDescription = item.description;
                    Radio180584.this.trackInfoScrollY = 0;
                    Radio180584.this.showingTrackInfo = true;
                    Radio180584.this.showDialog(2);
                    Radio180584.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Writes the mode into the activity's playlist and into the service's playlist (which may or
     * may not be the same object). It stores the mode's name under PLAYLIST_MODE for
     * getPlaylistModeOrDefault, and shows statusText when it is not empty. commit() writes
     * synchronously before the toast appears.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusText) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }


    /**
     * Applies the repeat mode to the service and to the activity's playlist, and stores the mode
     * under REPEAT_MODE. This class never reads REPEAT_MODE back: every playlist it builds or
     * receives is set to RepeatMode.OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusText) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back press or by tapping outside.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only while playing and only when the service plays our playlist; in
     * every other case the play button shows. Both buttons are looked up lazily, so this works
     * before onCreate has cached them.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL except the last one whose statistics request failed.
     * onPrepareDialog uses it to skip a repeated live stream request and show the plain details
     * instead.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Writes the playlist and playback state of the bound service from the newly loaded playlist.
    private void applyPlaylistChange(final Playlist newPlaylist) {
        // When the service already holds a playlist that differs from the new one but matches it,
        // the position of the playing item is carried over. The callers in PlaylistManagerReceiver
        // assign the new playlist to the field first, so the isEqualTo test compares the service's
        // playlist with the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.initialize();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        // A service playlist that does not match stands for other playback, so the
                        // method stops without replacing it.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if its item is still the current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. For example, a track that moved from index 4 to 6
                    // resolves to 6.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one that is out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state means a list adopted during playback shows as playing
                // or paused, not idle.
                newPlaylist.playerState = this.audioService.getState();
            }
            // When the service has no playlist yet, the new one is handed over without any state
            // copy.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Records the pending action, then explains why write-settings access is needed. OK opens the
     * system page for this package with request code 50, and onActivityResult continues from there
     * with the storage permission step. Cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.VeldeRel"));
                        Radio180584.this.startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio180584.this.pendingPermissionRequest = -1;
                        Radio180584.this.pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio180584.this.pendingPermissionRequest = -1;
                Radio180584.this.pendingRingtoneType = -1;
            }
        });

    }

    /**
     * Null or empty text is ignored. The single Toast is created on first use and then only has
     * its text replaced.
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
     * A statusColor of -1 means no colour was supplied. The text colour is then taken from the
     * toolbar theme when that attribute resolves to a non-zero id, and the previous value is kept
     * otherwise. secondaryColor comes from the theme's accent, given textColor as well, or stays
     * equal to textColor. Finally the play, pause and stop icons are tinted and the title and time
     * texts are recoloured.
     */
    private void applyToolbarColors(final int statusColor) {
        if (statusColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.textColor = statusColor;
        }
        this.secondaryColor = this.textColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is not requested on a
     * device without telephony. Each failure shows a long toast. When all checks pass, the item,
     * the playlist folder and the sound type go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached until onStop.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }


    /**
     * Sets the index on our playlist and takes the item from the adapter. Only when both the item
     * and the service exist does it hand the playlist to the service and send a play intent with
     * TRACK_INDEX. If no bind has completed yet, it binds with that same intent; otherwise it
     * refreshes the UI at once.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be set by onCreate, because it is used without a null check.
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (adapter != null) {
            currentTrack = adapter.getItem(trackIndex);
        }
        if (currentTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which sets the title only
            // when this view is null, fetch the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }


    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23, M) write-settings access is granted at install time, so no
        // runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value. The callers in this class pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist that carries the folder, the auto-expand mode, the saved shuffle
     * mode, repeat OFF and this class's name. It publishes that playlist through
     * setCurrentPlaylist before starting the EXPAND action with the four track array ids and the
     * JSON file name. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, later hides the refresh
     * progress started here.
     */
    private void expandPlaylist() {
        final Intent expandPlaylist = new Intent("com.VeldeRel.Radio180584.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio180584_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio180584/radio_playlist_635337_516441_180584";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        final Playlist expanding = expander.build();
        Radio180584_PlaylistManager.setCurrentPlaylist(expanding);
        expandPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180584_track_files);
        expandPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180584_track_titles);
        expandPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180584_track_descriptions);
        expandPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180584_track_types);
        expandPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180584_playlist.json");
        // Asks the manager to write the JSON file after expanding, so a later loadPlaylist can
        // read it back.
        expandPlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylist);
        this.showRefreshMenuItem();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, then scrolls to
     * the row saved under "listIndex" by savePlaybackState. Auto-play follows: the requested
     * track, or else track 0, starts only when the service is stopped, or paused on a playlist
     * that does not match ours. For example, a service paused on this same playlist is not
     * restarted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio180584));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            final int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Nothing is decided until both the playlist and the service exist. onServiceConnected
        // performs the same check from the other side when the service arrives later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // tried only once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // This runs for both branches. Reaching it means the auto-play question has been
            // answered.
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // All instances of this screen share one preferences file, so the shuffle mode persists
        // across launches.
        return this.getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Looks in four places in order: the saved PLAYLIST_MODE, the activity's playlist, the
     * service, and finally SEQUENTIAL. valueOf throws for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            final String savedMode = sharedPreferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist state and current index, in this activity's private preferences.
     * refreshPlaylistView reads "listIndex" back to restore the scroll. Without a layout manager
     * nothing is written.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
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
     * The gate used by the receivers, the prev and next buttons and the UI refresh. It is false
     * until the service is bound and holds a playlist that matches ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of PHONE_TYPE_NONE
     * returns false, which disables the ringtone entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu shows the progress once the item is created.
     */
    private void showRefreshMenuItem() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Always clears progressWhenReady, so a menu created later does not bring the progress back.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Updates the controls only when the service plays our playlist. The title is fetched only
     * while no title view is cached. The time shows the position, or "0:00" when there is no track
     * or no position. During playback the progress loop is restarted; removing it first keeps two
     * loops from running side by side.
     */
    private void refreshPlaybackUi() {
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            this.setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying()) {
                if (this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Publishes the activity's playlist through the static setter, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        final Intent savePlaylist = new Intent("com.VeldeRel.Radio180584.PlaylistManager.action.SAVE", null, this, Radio180584_PlaylistManager.class);
        savePlaylist.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180584_playlist.json");
        Radio180584_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylist);
    }

    /**
     * Negative indexes are ignored. Any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the track index in the item id, and
     * onContextItemSelected decodes both. Group 6 (info) is added only when the item exists, group
     * 1 (ringtone) only with telephony, and groups 2 to 4 only when their flags are set.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem currentTrack = this.playlist.getItem(trackIndex);
            if (currentTrack != null) {
                contextMenu.setHeaderTitle(currentTrack.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio180584_activity_title);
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
     * Reachability is checked against the "material" style through the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio180584.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings page that was opened with code 50. If access is
     * now granted and a ringtone action is still pending, the storage permission step follows;
     * otherwise the pending state is cleared. Every result, code 50 included, is also passed to
     * super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands our playlist to the service and starts at its current index, or at 0 without a
     * playlist. pause and stop send the service's actions. prev and next go to the service when it
     * plays our playlist; otherwise they only move our playlist's index and redraw the list. The
     * shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View button) {
        if (button == null) {
            return;
        }
        final int id = button.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                } else {
                    index = 0;
                }
                intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
                intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With no playlist of ours in the service, prev and next only change which row is
            // marked current, and no playback starts.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter replaceButtonAdapter = this.recyclerView.getAdapter();
                if (replaceButtonAdapter != null) {
                    replaceButtonAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter advanceButtonAdapter = this.recyclerView.getAdapter();
                if (advanceButtonAdapter != null) {
                    advanceButtonAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode playlistModeOrDefault = this.getPlaylistModeOrDefault();
            if (playlistModeOrDefault == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu: the group id selects the action and the
     * item id is the track index. Item id -1 and unknown groups go to super. Branches that break
     * out of the switch end by returning true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows progress dialog 3. The actual fetch starts in
        // onPrepareDialog for that dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent shareIntent = null;

        switch (groupId) {
            case 1:
                // The sound actions need write-settings access first. Without it, the settings
                // request runs and the storage step follows from onActivityResult.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    break;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    break;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    break;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    int stringResId;
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text;
                            text = this.getShareText(selectedItem);
                            // An empty share text falls back to "listening to" with the app name.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColorIndex)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            stringResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringResId = R.string.error_no_playlist;
                        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    break;
                }
                break;
            // Group 11 downloads a non-live item and plays it afterwards. It builds a play intent
            // for AudioService that carries the track, the player type, the playlist id, the
            // manager prefix, the title and a pending load intent, and wraps it in a PendingIntent
            // that is handed to the download. Each PendingIntent gets its own request code from
            // NotificationIds.next(), so the two do not replace each other.
            case 11:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            final int requestId = NotificationIds.next();
                            final Playlist current = this.playlist;
                            final String titleStr = selectedItem.title;
                            final Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180584_PlaylistManager.getPrefix());
                            if (titleStr != null && !titleStr.isEmpty()) {
                                playIntent.putExtra("com.VeldeRel.extra.TITLE", titleStr);
                            }
                            final Intent createLoadIntent = Radio180584_PlaylistManager.createLoadIntent(this, "Radio180584_playlist.json");
                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), createLoadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service gets a direct call; otherwise the same
                                // download is sent as a DOWNLOAD intent with AUTOPLAY set to true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFileI(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            break;
                        }
                    }
                }
                break;
            // Group 12 downloads without playing afterwards, through the bound cache service or
            // else through a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Group 13 cancels a download, but only through a bound cache service. Without one,
            // the case breaks and nothing is cancelled.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                break;
            // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
            // playlist the service plays.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                    return true;
                }
                break;
            // Group 18 rewinds to the start. For the current track of the service's playlist it
            // resets the player and sets the cached progress to 0; for any other row only the
            // cached progress is reset, which needs the cache service. The list is redrawn so the
            // progress display updates.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean shouldRefresh = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        shouldRefresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return true;
                }
                break;
            // Group 19 deletes the cached file, through the bound service or else through a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", selectedItem.uri);
                        this.startService(downloadIntent);

                        return true;
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }



        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the screen and decides how the playlist is obtained. It inflates the radio controls,
     * wires the buttons, restores the track-info and menu state, and reads the auto-play extras.
     * When the manager is idle, an expandable playlist is loaded through the service and any other
     * playlist is built here from the resource arrays. When the manager is busy, it only restores
     * the flags and the progress state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio180584_activity_title);

        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own root instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColorIndex == -1) {
            this.themeColorIndex = AppInfo.getAppNameResId(this);
        }

        // requestSent becomes true when the info dialog was showing or a details fetch was
        // pending. In that case the playlist is loaded with a max age of 0 instead of 24 hours.
        boolean requestSent = false;
        if (savedInstanceState != null) {
            requestSent = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = requestSent;
            // The saved-state keys here must match the ones written in onSaveInstanceState,
            // including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                requestSent = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlayPending = false;
        // Auto-play is armed only on a fresh launch that does not come from a notification, so
        // rotation or returning through the notification does not restart playback.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }
        this.autoPlayPending = autoPlayPending;
        if (!Radio180584_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180584_track_types, R.array.Radio180584_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours.
                this.loadPlaylist((!this.showingTrackInfo && !requestSent) ? 86400000L : 0L);
            } else {
                // For a non-expandable playlist the tracks are added straight from the four
                // resource arrays, and the list is shown at once without any broadcast.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio180584/radio_playlist_635337_516441_180584";
                final Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio180584_track_files, R.array.Radio180584_track_titles, R.array.Radio180584_track_descriptions, R.array.Radio180584_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistModeOrDefault();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // With the manager busy, the expandable flag is recomputed only on a fresh start,
            // because after recreation it was already restored.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180584_track_types, R.array.Radio180584_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio180584_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }

        // The hardware volume keys then control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Applies the theme colours now. onToolbarSwatchReady may replace them later.
        this.applyToolbarColors(-1);
    }


    /**
     * Dialog 2 is the track-info dialog; its view is kept in trackInfoView and filled by
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it stops the running fetch and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Radio180584.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio180584.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                (progressDialog = new ProgressDialog(this)).setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Radio180584.this.pendingTask != null) {
                            Radio180584.this.pendingTask.cancel(true);
                            Radio180584.this.pendingTask = null;
                            Radio180584.this.pendingItem = null;
                            Radio180584.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the share action with its icon, or removes it. The refresh item is kept only when
     * needRefresh is true, and a progress that was requested before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshMenuItem();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * refresh saves the list position, then expands the playlist again. The repeat items act only
     * when a playlist exists. share prefers the service's now-playing text, unless it equals the
     * "no track" string, and appends the item URI when it is shareable. Without a track it uses
     * our playlist's current item, and with nothing at all it falls back to the app name. Items
     * not marked handled go to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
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
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.getShareText(this.playlist.getCurrentItem());
                }
                String shareTxt;
                if (nowPlaying.length() != 0) {
                    shareTxt = nowPlaying;
                } else {
                    shareTxt = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColorIndex)});
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareTxt);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position and playlist state are saved each time the screen loses focus, so they
     * survive if the process is killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * For dialog 2 it fills each section and hides any section whose text is null or empty. For
     * dialog 3 it starts the fetch that matches the item. Live streams use LiveStreamInfoTask,
     * unless that URL failed before; assets use AssetInfoTask on an asset descriptor; anything
     * else uses RemoteInfoTask. Without a pending item, dialog 3 is removed again.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textTitle != null) {
                    textTitle.setText(
                            this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                    this.trackInfoTitle : this.getString(R.string.track_has_no_title)
                    );

                }
                final View artist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artist_line = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (textArtist != null) {
                        textArtist.setText(this.trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                }
                final View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
                final View album_line = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setText(this.trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }
                final View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
                final View year_line = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (textYear != null) {
                        textYear.setText(this.trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }
                final View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textShoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setText(this.trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }
                final View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
                final View description_line = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null) {
                        textDescription.setText(this.trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog has been laid out, so the restored
                            // offset is not clamped to an empty scroll range.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio180584.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL whose statistics request already failed goes straight to the plain
                    // details, with no new request.
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final LiveStreamInfoTask task = new LiveStreamInfoTask(new StreamInfoListener(item));
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackMetadataListener listener = new TrackMetadataListener(item);
                // Asset paths are the playlist folder and the item URI joined with "/", or just
                // the URI when the folder is empty. For example, folder "f" and URI "t.mp3" give
                // "f/t.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        final String itemUrl = item.uri;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio180584.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing to fetch, so the progress dialog is removed on the next handler turn instead
            // of during its own preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio180584.this.removeDialog(3);
                    }
                });
            }
        }
    }



    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, and a grant calls setRingtoneFromTrack
     * with the stored track index. A denial or an empty result does nothing more. The pending
     * state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, coming back re-syncs with the manager. An EXPANDED status expands
     * again, while a SAVED status loads with the 24-hour limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio180584_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity can tell a configuration change apart; onPause clears it again.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate restores, using the same keys. The scroll offset is read
     * from the live dialog view only while the info dialog is shown; otherwise the last stored
     * offset is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the player with the START action unless a bind is already done or pending, and
     * registers the three receivers, each only when it is null (onStop nulls them). The final
     * refresh is a no-op until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The playback source preference can change while the screen is hidden, so it is read
        // again here.
        this.streamType = PodcastPreferences.getPlaybackSource(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.VeldeRel.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.VeldeRel.Radio180584.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, stops blinking and leaves the time visible, unbinds, unregisters the
     * receivers, and stops both progress loops. The cached views are dropped, so the next start
     * looks them up again, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio180584_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    /**
     * A background of -1 leaves the controls' colour as it is. The text colour always goes through
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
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

    // Shows live stream statistics once they have been fetched.
    private final class StreamInfoListener implements LiveStreamInfoTask.DownloadListener {
        /**
         * The item whose details are being fetched; it is fixed when the listener is created.
         */
        private final AudioItem item;

        StreamInfoListener(final AudioItem item) {
            this.item = item;
        }

        /**
         * The downloaded statistics go straight to showTrackInfo, which takes care of the dialog
         * switch.
         */
        @Override
        public void onDownloaded(final StreamInfo streamInfo) {
            Radio180584.this.showTrackInfo(this.item, streamInfo);
        }

        @Override
        public void onError(final String url, final int code) {
            // Remember the URL so that its statistics are not requested again.
            Radio180584.this.lastBadHtml = url;
            Radio180584.this.showTrackInfo(this.item, StreamInfo.empty());
        }
    }

    // Shows the tags read from an asset or remote audio file.
    private final class TrackMetadataListener implements TrackInfoCallback {
        /**
         * The item whose details are being fetched; it is fixed when the listener is created.
         */
        private final AudioItem item;

        TrackMetadataListener(final AudioItem item) {
            this.item = item;
        }

        /**
         * Reads the tags at once and clears the pending fetch, then switches the dialogs on the
         * handler. A null info leaves the title null, so the item's own title is used, and gives
         * empty artist, album and year, which hides those sections. No stream block is shown for
         * files.
         */
        @Override
        public void onTrackInfo(final TrackInfo info) {
            final String title = info != null ? info.title : null, album = info != null ? info.album : "",
                    artist = info != null ? info.artist : "", year = info != null ? info.year : "";
            Radio180584.this.pendingTask = null;
            Radio180584.this.pendingItem = null;
            Radio180584.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio180584.this.removeDialog(3);
                    Radio180584.this.trackInfoTitle = title != null && title.length() > 0 ? title : TrackMetadataListener.this.item.title;
                    Radio180584.this.trackInfoAlbum = album;
                    Radio180584.this.trackInfoArtist = artist;
                    Radio180584.this.trackInfoYear = year;
                    Radio180584.this.trackInfoShoutcast = "";
                    Radio180584.this.trackInfoDescription = TrackMetadataListener.this.item.description;
                    Radio180584.this.trackInfoScrollY = 0;
                    Radio180584.this.showingTrackInfo = true;
                    Radio180584.this.showDialog(2);
                }
            });
        }

        /**
         * A failed tag lookup still shows the dialog, with the item title and description only.
         */
        public void onTrackInfoFailed() {
            Radio180584.this.showTrackInfo(this.item, StreamInfo.empty());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays our playlist; broadcasts for other
     * playlists are ignored. Each state change updates the buttons, the blinking and the time, and
     * redraws the list so the row markers follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio180584.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.VeldeRel.extra.STATE");
                intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // any other value, null included.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused: {
                        Radio180584.this.updatePlayPauseButtons(false);
                        if (Radio180584.this.blinker != null) {
                            Radio180584.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    // Stopped resets the seek bar and the time, stops blinking, and clears the
                    // title unless it already shows the "no track" text.
                    case Stopped: {
                        if (Radio180584.this.seekBar == null) {
                            Radio180584.this.seekBar = (SeekBar) Radio180584.this.findViewById(R.id.seekbar);
                        }
                        if (Radio180584.this.seekBar != null) {
                            Radio180584.this.seekBar.setProgress(0);
                        }
                        Radio180584.this.setTimeText("0:00");
                        Radio180584.this.updatePlayPauseButtons(false);
                        if (Radio180584.this.blinker != null && Radio180584.this.timeCurrentView != null) {
                            Radio180584.this.blinker.stop();
                            Radio180584.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio180584.this.statusText != null && !Radio180584.this.statusText.equals(Radio180584.this.getString(R.string.no_track))) {
                            Radio180584.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Playing restarts the position loop through refreshPlaybackUi and shows the
                    // time steadily.
                    case Playing: {
                        Radio180584.this.refreshPlaybackUi();
                        Radio180584.this.updatePlayPauseButtons(true);
                        if (Radio180584.this.blinker != null && Radio180584.this.timeCurrentView != null) {
                            Radio180584.this.blinker.stop();
                            Radio180584.this.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new track's text and the pause button, and resets the
                    // position to 0.
                    case Preparing: {
                        if (Radio180584.this.audioService != null) {
                            Radio180584.this.setTrackTitle(Radio180584.this.audioService.getNowPlayingText());
                        }
                        Radio180584.this.updatePlayPauseButtons(true);
                        if (Radio180584.this.blinker != null && Radio180584.this.timeCurrentView != null) {
                            Radio180584.this.blinker.stop();
                            Radio180584.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio180584.this.seekBar != null) {
                            Radio180584.this.seekBar.setProgress(0);
                        }
                        Radio180584.this.setTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Radio180584.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio180584.this.seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    final int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    Radio180584.this.seekBar.setProgress(position);
                    Radio180584.this.setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    Radio180584.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the "no track" string. While the player is
                // stopped, a real title is blanked unless the status already shows "no track", so
                // a stale title does not come back after a stop.
                String title = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (Radio180584.this.audioService != null && Radio180584.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio180584.this.statusText != null && !Radio180584.this.statusText.equals(Radio180584.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Radio180584.this.getString(R.string.no_track);
                }
                Radio180584.this.setTrackTitle(title);
            } else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.VeldeRel.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; without a message the title stays as
                // it is.
                final String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio180584.this.setTrackTitle(errorMessage);
                }
            }
        }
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

    /**
     * Adopts the manager's playlist after a load or an expansion, sets repeat to OFF and applies
     * the saved shuffle mode. A failed load leads to an expansion, and ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bindLive = false;
            if ("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // bindLive is decided before the playlist field is replaced, so it compares the
                // service with the previous playlist. The new one is pushed to the service only
                // when the service had none or held a matching one.
                if ((Radio180584.this.audioService != null) && ((Radio180584.this.audioService.getPlaylist() == null) || (Radio180584.this.audioService.getPlaylist().matches(Radio180584.this.playlist)))) {
                    bindLive = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio180584.this.getPlaylistModeOrDefault();
                Playlist currentPlaylist = Radio180584_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio180584.this.playlist = currentPlaylist;
                    Radio180584.this.playlist.repeatMode = repeatMode;
                    Radio180584.this.playlist.shuffleMode = shuffleMode;
                    Radio180584.this.applyPlaylistChange(Radio180584.this.playlist);
                    Radio180584.this.refreshPlaylistView();
                    // After a load, the adopted playlist is written back to the file with its
                    // reset modes.
                    Radio180584.this.savePlaylist();
                    if (bindLive) {
                        Radio180584.this.audioService.setPlaylist(Radio180584.this.playlist);
                        Radio180584.this.audioService.playerType = 3;
                    }
                    Radio180584.this.refreshPlaybackUi();
                    // Blinking resumes when the service is paused on the adopted playlist.
                    if ((Radio180584.this.audioService != null) && (Radio180584.this.isPlayingCurrentPlaylist()) && (Radio180584.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Radio180584.this.blinker != null)) {
                        Radio180584.this.blinker.start();
                    }
                }
                return;
            }
            if ("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio180584.this.expandPlaylist();
                return;
            }
            // An expansion adopts the playlist the same way as a load but does not save it here.
            // Either way the refresh progress is hidden afterwards.
            if ("com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((Radio180584.this.audioService != null) && ((Radio180584.this.audioService.getPlaylist() == null) || (Radio180584.this.audioService.getPlaylist().matches(Radio180584.this.playlist)))) {
                    bindLive = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio180584.this.getPlaylistModeOrDefault();
                Playlist currentPlaylist = Radio180584_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio180584.this.playlist = currentPlaylist;
                    Radio180584.this.playlist.repeatMode = repeatMode;
                    Radio180584.this.playlist.shuffleMode = shuffleMode;
                    Radio180584.this.applyPlaylistChange(Radio180584.this.playlist);
                    Radio180584.this.refreshPlaylistView();
                    if (bindLive) {
                        Radio180584.this.audioService.setPlaylist(Radio180584.this.playlist);
                        Radio180584.this.audioService.playerType = 3;
                    }
                }
                Radio180584.this.hideRefreshMenuItem();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED and unknown actions end
            // without effect.
            if (!"com.VeldeRel.Radio180584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VeldeRel.Radio180584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other value. Only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio180584.this.hideRefreshMenuItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it.
         */
        Radio180584 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist until its end or until cancelled, and returns TRUE when any cache
         * record changed. A downloaded item whose file is missing loses its overwrite flag; a
         * DOWNLOADED item without the flag gets it when the file exists and is reset to NONE when
         * it does not. With a bound player, QUEUED items are downloaded again when allowed, other
         * items' PLAYING or STREAMING records become STOPPED, and the current item takes the
         * player's state.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            int changed = 0;
            if ((this.owner.playlist != null) && (this.owner.audioCacheService != null)) {
                // Files are checked only when isStorageAvailable is true. Otherwise fileExists
                // stays false, so every such record is handled as if its file were missing.
                final boolean wifiEnabled = NetworkPolicy.isStorageAvailable();
                final boolean cellEnabled = NetworkPolicy.isDownloadAllowed();
                AudioItem current;
                if (this.owner.audioService != null) {
                    // isCurrent is only used together with samePlaylist, so on a different
                    // playlist no item counts as current.
                    final boolean samePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    if (samePlaylist) {
                        current = this.owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    for (int size = this.owner.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(current);
                            if (this.owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.overwrite) {
                                    boolean fileExists = false;
                                    if (wifiEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filePath = this.owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        fileExists = new File(filePath).exists();
                                    }
                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemOverwrite(url, false);
                                        changed = 1;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (wifiEnabled && this.owner.audioCacheService != null && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0) {
                                        final String filePath = this.owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        fileExists = new File(filePath).exists();
                                    }
                                    if (fileExists) {
                                        this.owner.audioCacheService.setItemOverwrite(url, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = 1;
                                }
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // QUEUED items download again only when isDownloadAllowed is true
                                // and the item is downloadable and not a live stream.
                                if (cellEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = 1;
                                }

                            }
                            if (samePlaylist && isCurrent) {
                                final AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                // The current item gets STREAMING or PLAYING while it plays and
                                // PAUSED while it is paused. A stopped player leaves its record as
                                // it is.
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        audioCacheService = this.owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, cacheState);
                                changed = 1;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and no playback state is
                    // written.
                    for (int size = this.owner.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = this.owner.playlist.getItem(j);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (this.owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.overwrite) {
                                    boolean fileExists = false;
                                    if (wifiEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filePath = this.owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        fileExists = new File(filePath).exists();
                                    }
                                    // A flagged item whose file still exists needs nothing, so it
                                    // skips the change flag.
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemOverwrite(url, false);
                                } else {
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    if (itemState != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = false;
                                    if (wifiEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filePath = this.owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        fileExists = new File(filePath).exists();
                                    }
                                    if (fileExists) {
                                        this.owner.audioCacheService.setItemOverwrite(url, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = 1;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                final AudioCacheService audioService = this.owner.audioCacheService;
            }
            // The result is boxed as a Boolean because the raw AsyncTask types it as Object.
            return new Boolean(changed != 0);
        }

        /**
         * The list is redrawn only when the pass finished without being cancelled, something
         * changed, and the list view exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

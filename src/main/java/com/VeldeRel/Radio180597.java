/*
 * Runs a playlist screen for radio streams and audio files. It shows a Playlist in a RecyclerView
 * through AudioListAdapter, and it drives playback by binding to AudioService and sending it play,
 * pause, stop, previous and next intents. The playlist is built from resources in onCreate, or
 * arrives later from Radio180597_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the
 * playlist field, reattach the adapter and sync the list with the service. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop undoes all of
 * it, so any code that needs a service must accept a null reference outside that window.
 * Context-menu actions open track-info dialogs, share, manage downloads through the cache service
 * and set a track as ringtone, notification or alarm sound once the WRITE_SETTINGS and storage
 * permissions are granted.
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

public class Radio180597 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.ItemContextListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen uses it; isParentReachable asks it about the
     * "material" key.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
    /**
     * Holds the last toolbar colour from onToolbarSwatchReady other than -1; that colour is also
     * painted behind the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again in onCreate,
     * and AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Taken from the binder in playlistConnection, null until that connects and set back to null
     * in onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return of bindService in onStart and again on connect; onStop unbinds
     * cacheConnection only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the download, download-and-play and delete actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; onPostExecute checks isCancelled, so a cancelled sync never
     * redraws the list.
     */
    private Radio180597.CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its fields, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation, applied after
     * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * This string and the five after it are filled by setTrackInfo and written to the saved state,
     * so dialog 2 can be rebuilt with the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before showDialog(3) and cleared when the
     * lookup finishes or is cancelled. It is parcelled into the saved state, so onCreate knows a
     * lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running AsyncTask for the info lookup: LiveStreamInfoTask, AssetInfoTask or
     * RemoteInfoTask. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is seen here. differsFromLastBad compares a stream
     * uri with it, and an equal uri skips the network lookup and shows empty stream info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the track arrays can be expanded. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected or setupRecyclerAdapter that has both playlist and service consumes it by
     * playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for the non-configuration instance, and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action, kept only while refreshPending is true; null otherwise, which makes
     * showRefreshProgress defer its work.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it once the item is found. It is also kept across recreation.
     */
    private boolean refreshProgressShown;
    /**
     * True for expandable playlists; onCreateOptionsMenu removes the refresh item when this is
     * false.
     */
    private boolean refreshPending;

    /**
     * True while the info dialog is meant to be open. Both ways of closing the dialog clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may be the same instance the service holds, after
     * onServiceConnected adopts the service's matching playlist, so index changes made here can be
     * seen by the service.
     */
    private Playlist playlist;
    private ActiveTask loaderHandle;
    /**
     * Looked up lazily by resetProgress and nulled in onStop. While it is null, progressRunnable
     * and the position broadcast update only the time text.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starts at -1 and is replaced in onCreate by the value of AppInfo.getAppNameResId; it is
     * passed back to AppInfo.getAppName when share text has to fall back to the app name.
     */
    int defaultColor = -1;
    /**
     * Together with pendingRingtoneType it describes a ringtone request that waits for a
     * permission: code 1, 2 or 3 selects ringtone, notification or alarm, and the type holds the
     * playlist index. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Created once by showToast and reused, so each message goes through one Toast instance.
     */
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF; // will probably be overridden
    private int accentColor = 0xDFFFFFFF; // will probably be overridden
    /**
     * serviceBinding is set before bindService returns, so a second onStart during the connect
     * does not bind twice. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu does not
     * add those entries and onContextItemSelected ignores their groups; sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick will apply; the tick flips it after applying.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so it posts to the main looper; dialog removal and
     * showing in showTrackInfo and onPrepareDialog go through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 when absent. It takes priority
     * over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, shares or adopts the
     * playlist, then runs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates the time, title and buttons straight away, so playback already in progress
            // in the service shows without waiting for a broadcast.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            // Three cases. If the service has no playlist or an empty one, it gets ours. If its
            // playlist matches ours, we adopt the service's instance, so both share the current
            // index and state, and the adapter is pointed at it. Otherwise the service keeps
            // playing its own list untouched.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                // Every path here that hands this playlist to the service also writes player type
                // 3.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.matches(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // An explicit track from the launch intent wins over autoPlayPending. Both are
            // cleared, so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }

            if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Binder cast mirrors playlistConnection; the cache file is selected before the
            // prefetch of the screen's own cache file is requested.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchFile("Radio180597_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // loaderHandle is dropped with the connection, because it belongs to the cache service
            // session.
            loaderHandle = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the time alternates between
            // shown and hidden until stopBlinking forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while isPlaying() is
     * true, so the chain ends on pause or stop, and refreshPlaybackUi or a Playing broadcast
     * starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            // The next run is posted on whichever view is present; onStop removes pending runs
            // from both views.
            if (progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000);
                }
                return;
            }

            // Used while the progress bar has not been looked up yet: only the time text is
            // updated, and the chain continues on currentTimeView.
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the options menu from XML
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
        // refreshMenuItem is reset here, so showRefreshProgress and hideRefreshProgress act on the
        // current menu only.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It restores the saved
     * scroll position, then handles auto-play. It is called from onCreate for resource playlists
     * and from PlaylistManagerReceiver after a load or expand.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter mAdapter =
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180597);
            recyclerView.setAdapter(mAdapter);
        } else {
            AudioListAdapter mAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (mAdapter != null) {
                mAdapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences, separate from the shared file from getAppPreferences;
        // savePlaybackState writes "listIndex" there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // handle playlist matching logic; what track should we be on?
        if (autoPlayTrack >= 0) {
            // Auto-play never interrupts what the service is doing. Stopped: the track plays.
            // Paused on a different playlist: it plays. Paused on this playlist, or playing
            // anything: nothing is started.
            boolean match = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean match = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached from both auto-play branches, so the request is used up even when the service
        // state blocked playback.
        autoPlayPending = false;
    }

    /**
     * Shared preference file that holds "PLAYLIST_MODE" and "REPEAT_MODE", separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. A saved string that is not a ShuffleMode constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (savedMode != null) {
            // Example: after setShuffleMode(SHUFFLE, ...) the file holds "SHUFFLE", so this
            // returns SHUFFLE even if the playlist says otherwise.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, and while a
     * playlist exists also its player state name and current index. commit writes synchronously
     * before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, so the restore scrolls to
        // 0.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            // save the view state
            editor.putInt("listIndex", index);

            if (playlist != null) {
                // save player state and the current track
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * True only when both references exist and the service's playlist matches this screen's. Prev,
     * next, the receivers and the button logic all branch on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // handle player button presses
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.VeldeRel.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another list, only the local cursor moves and the rows are
            // redrawn, so the highlight changes without starting playback.
            if (isPlayingCurrentPlaylist()) {
                // move to the previous track if we're the current player
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                // show the previous track anyway and let the user start it manually
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // move to the next track if we're the current player
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                // show the next track anyway and let the user start it manually
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // toggle repeat mode
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // repeatMode counts as OFF, so the first press selects ONE_TRACK.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds share text from an item's metadata. Example: title "Song", artist "Band", no album,
     * year "1999" gives "Song (Band, 1999)". A shareable uri is appended after a space. With no
     * title, the uri alone is used and the metadata is ignored.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty nowPlaying yields "", so the callers fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the request first, so the dialog buttons, onRequestPermissionsResult and
     * onActivityResult can resume or discard it. The request code doubles as the permission
     * request code, which lets onRequestPermissionsResult map 1, 2 and 3 back to the ringtone
     * type.
     */
    private void requestSaveWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // we don't have the permission, but did we recently ask for it?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button reads pendingRequestCode when it is pressed, not the
                // parameter; negative, other buttons and cancel all clear the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio180597.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // no rationale needed; just ask for the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // we already have the permission, so just go ahead with what we were doing
            switch (requestCode) {
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request completed synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is checked before the storage permission; without it the user
                    // is sent to the system settings screen, and onActivityResult continues from
                    // there.
                    if (canWriteSettings()) {
                        requestSaveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 6:
                // show track info
                if (playlist != null) {
                    // The item is parked in pendingTrackItem before showDialog(3), because
                    // onPrepareDialog for that id reads it to start the lookup.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4: {
                // share
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        // An empty result from buildNowPlayingText means the item had neither
                        // title nor uri, so the app name is shared instead.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, defaultColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Two PendingIntents are built with separate numbers from
                        // NotificationIds.next(), so the autoplay intent and the nested
                        // playlist-load intent stay distinct. The autoplay intent carries the
                        // track index, playlist id, manager prefix, title and a load intent for
                        // Radio180597_playlist.json.
                        int requestCode = NotificationIds.next();
                        Playlist newPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.VeldeRel.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                        if (newPlaylist != null) {
                            autoPlayIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", newPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio180597_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.VeldeRel.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Radio180597_PlaylistManager.createLoadIntent(this,
                                "Radio180597_playlist.json");
                        autoPlayIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent that carries the same uri, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileI(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                                intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null; the item still counts as
                        // handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Same routing as download-and-play, but with AUTOPLAY false and no
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: {
                // cancel download
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // pause
                if (audioService == null || playlist == null
                        || !(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;
            }
            case 17: {
                // stop
                if (audioService == null || playlist == null
                        || !(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;
            }
            case 18: {
                // stop and clear the playback position
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean needsUpdate = false;
                // For the current track the service also resets its own position; for any other
                // track only the cache progress is zeroed. The list is redrawn only if something
                // changed.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetTrack();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                    }
                    needsUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                    needsUpdate = true;
                }

                if (needsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.VeldeRel.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when a guard such as a disabled feature flag made them
        // do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180597_activity_title);

        // The stub becomes the radio_controls bar. NO_ID keeps the ids from the inflated layout,
        // and the play, pause and stop buttons are looked up only after this inflation.
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.radio_controls);
            stubControls.setInflatedId(View.NO_ID);
            View inflated = stubControls.inflate();
            if (inflated == null) {
                stubControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only while the field still has its -1 starting value.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // recover transient state and get previous launch info
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key is spelled "LastBad7Html" in both onCreate and onSaveInstanceState; both
            // must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means an info lookup was running when the activity went
            // away, which also shortens the playlist max age below.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; broadcasts from the service replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        boolean autoPlayFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true; a launch carrying
        // fromNotification=true or any recreation with saved state gives false.
        autoPlayPending = (savedInstanceState == null && autoPlayFromNotification == false);

        // If the manager is already loading or expanding, nothing is requested and the screen
        // waits for its broadcast. The flags are recomputed only on a fresh start, because
        // otherwise they were restored above.
        if (Radio180597_PlaylistManager.isLoadingOrExpanding(this)) {
            // we're loading or expanding from a service; just wait for the service to notify us
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio180597_track_types, R.array.Radio180597_track_files);
            }
            if (Radio180597_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else if (playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio180597_track_types, R.array.Radio180597_track_files)) {
            // load playlist from file if it exists
            refreshPending = true;
            // 86400000 ms is 24 hours. While track info is shown or being fetched, 0 is passed
            // instead.
            long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            loadPlaylistWithMaxAge(maxAge);
        } else {
            // load playlist from resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio180597/radio_playlist_635337_516441_180597";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Radio180597_track_files, R.array.Radio180597_track_titles,
                    R.array.Radio180597_track_descriptions, R.array.Radio180597_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            setupRecyclerAdapter();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * The view is looked up once and cached; while the layout has no time view the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "radio_event"; it has no side effects.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist that has the folder and modes but no added tracks, then
     * asks it to expand from the resource arrays and save to Radio180597_playlist.json. Progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // let the playlist manager service expand the playlist
        Intent intent = new Intent("com.VeldeRel.Radio180597.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio180597_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio180597/radio_playlist_635337_516441_180597";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio180597_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio180597_track_files);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio180597_track_titles);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio180597_track_descriptions);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio180597_track_types);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180597_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.VeldeRel.Radio180597.PlaylistManager.action.LOAD",
                null, this, Radio180597_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180597_playlist.json");
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is placed on the manager through its static setter before the SAVE intent is
     * sent; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VeldeRel.Radio180597.PlaylistManager.action.SAVE",
                null, this, Radio180597_PlaylistManager.class);
        intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180597_playlist.json");
        Radio180597_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here captures the scroll row and track each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();
        PlaylistStatus status = Radio180597_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration change is retaining state; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.VeldeRel.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Storing the bind result means a failed bind leaves the flag false, and onStop does
            // not unbind.
            cacheServiceBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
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
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180597.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Covers a service that is already bound; otherwise onServiceConnected refreshes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio180597_PlaylistManager.isSavingOrExpanding(this)) {
            // save any changes to the playlist
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressRunnable);
        }

        // A null trackTitleView also makes refreshPlaybackUi set the title from the service again.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With -1, the text colour comes from the toolbar_theme attribute; if that attribute resolves
     * to 0, textColor keeps its previous value. The accent colour starts as the text colour and is
     * refined from the same theme, then play, pause, stop, title and time are tinted.
     */
    private void applyThemeColors(int inputColor) {
        if (inputColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                inputColor = ThemeUtils.getTextColor(themedContext);
                textColor = inputColor;
            }
        } else {
            textColor = inputColor;
        }

        accentColor = textColor;
        int accentColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentColorAttr != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, accentColorAttr);
            accentColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // These lookups are local and leave the cached trackTitleView and currentTimeView fields
        // unchanged.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180597_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String nowPlaying;
        boolean handled = true;
        int itemId = item.getItemId();

        // Handle item selection
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.share:
                nowPlaying = "";
                // The service's text is used whatever list it plays; the local playlist is used
                // only when the service has no track.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes dialog 3, so the next showDialog(3)
                // builds a fresh dialog and prepares a new lookup; with no task running, the
                // cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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
                        // The scroll is posted, so it runs after the new text has been laid out
                        // and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                break;
            case 3:
                final Radio180597 activity = this;
                final AudioItem item = pendingTrackItem;
                // With nothing to look up, the progress dialog is removed through a post, so it
                // happens after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams use LiveStreamInfoTask unless the uri equals lastBadHtml; assets
                // read a file descriptor; everything else goes to RemoteInfoTask with the uri.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        LiveStreamInfodoinbackgroundcallback cb =
                                new LiveStreamInfodoinbackgroundcallback(activity, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        activity.showTrackInfo(item, StreamInfo.empty());
                    }
                    break;
                }

                pendingTrackItem = item;
                AudioTrackInfodoinbackgroundcallback cb =
                        new AudioTrackInfodoinbackgroundcallback(activity, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(cb);
                    trackInfoTask = task;

                    // build the asset path for the selected file
                    try {
                        String fileName = item.uri;
                        String assetFolder = playlist.folder;
                        // Example: folder "music" and uri "intro.mp3" give "music/intro.mp3"; a
                        // null or empty folder leaves just "intro.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                RemoteInfoTask task = new RemoteInfoTask(cb);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                break;
            default:
                break;
        }
    }

    /**
     * A null uri counts as not different, so the caller shows empty info without a lookup.
     */
    private boolean differsFromLastBad(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then on the main looper swaps the progress dialog for the
     * info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stream) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(item, stream);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * With real stream info, the title gets the song on a new paragraph, for example "Station",
     * blank line, "Song", and a status block lists online state, listeners, peak, max and bitrate.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcast;
        // Compared by reference, so only the exact object from StreamInfo.empty() is treated as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSaveWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending pair, then offers the system WRITE_SETTINGS screen for this package;
     * declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.VeldeRel"));
                                // the result is checked in onActivityResult
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Does anything only while the service plays this playlist. The title is set only when
     * trackTitleView is null, that is after onStop or playTrack cleared it, so broadcast titles
     * are not overwritten otherwise.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one progress chain pending, even when
                    // this runs several times.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only while the service plays this
        // playlist.
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((!showPause ? View.GONE : View.VISIBLE));
        }
    }

    private void stopBlinking() {
        // The time is forced visible after stopping, so a blink that ended on the hidden phase
        // does not leave it blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Checks the file on disk at the cache service's path; a null or empty name, or no bound
     * service, gives false.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // makes the audio service use the given playlist, keeping its current track and state
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly. When the
        // service's playlist only matches it, the current index is carried over: it is recovered
        // from the service's item, by item and then by uri, if the stored index does not point at
        // that item. A non-matching service playlist is left alone.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.initialize();
            if (!current.isEqualTo(playlist)) {
                if (!current.matches(newPlaylist)) {
                    return;
                }
                int index = current.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        // Example: the service plays an item stored at index 4, but the reloaded
                        // list has it at 6; indexOf(item) or indexOf(uri) yields 6, and that
                        // becomes current.
                        if (index == -1) {
                            index = newPlaylist.indexOf(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied even when the playlists are equal, so row badges reflect
            // the service.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private void showToast(String message) {
        // Empty or null messages are dropped; callers pass toast text only for button-driven mode
        // changes.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws, so callers pass only those
     * RingtoneManager constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones only. Then it hands item, folder and type to SetRingtoneService,
     * which replies with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        boolean externalStorageAvailable;

        externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!externalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;
        intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no per-app WRITE_SETTINGS grant to check, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // disables ringtones.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancel) {
        // onCancel resets the stored request state when the user cancels out
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * If the refresh item exists, its action view is expanded and nothing stays pending. Otherwise
     * the flag is set, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshProgress() {
        boolean show = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }
        refreshProgressShown = show;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Writes the mode to the local playlist, the service's playlist and the shared preference
     * file, so getShuffleMode returns it from then on, even after a reload.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist.
     * PlaylistManagerReceiver resets loaded and expanded playlists to OFF, whatever is stored
     * here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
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
     * Moves the local cursor first, so without a service the row still becomes current. With a
     * service, the playlist is handed over and the play intent carries the index. An unbound
     * service is bound with the same intent, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null ? ((AudioListAdapter) adapter).getItem(index) : null);
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared, so the next refreshPlaybackUi sets the title from the service for the new
        // track.
        trackTitleView = null;
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the playlist, set repeat OFF and
     * the stored shuffle mode, sync with the service and reattach the adapter. NOT_LOADED falls
     * back to expanding. Of the errors, only ERROR_EXPANDING has an effect: it hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced, so a service that
                // followed the old list, or had none, is switched to the new instance below.
                boolean matched = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio180597_PlaylistManager.getPlaylist();
                if (loadedPlaylist == null) {
                    return;
                }

                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncPlaylistWithService(playlist);

                setupRecyclerAdapter();
                // The loaded list is saved again right away; the expanded branch does not save,
                // because its EXPAND request already asked for saving.
                savePlaylist();
                if (matched) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                refreshPlaybackUi();
                // A paused service on this playlist makes the time start blinking straight away.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                return;
            } else if ("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matched = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio180597_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupRecyclerAdapter();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            } else if ("com.VeldeRel.Radio180597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.VeldeRel.Radio180597.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * playlist; broadcasts about any other list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.VeldeRel.extra.STATE");
                intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                // handle updating our UI
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the time and buttons and blanks the title, unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button right away and resets the time to 0:00
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the per-row play and pause indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String channelText = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track. "Song A" arriving while the service is
                // stopped and the title is not no_track becomes an empty title.
                if (channelText == null || channelText.length() == 0) {
                    channelText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            channelText = "";
                        }
                    }
                }

                setTrackTitle(channelText);
            } else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.VeldeRel.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; broadcasts without a message leave it as it
                // is.
                String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Background pass that makes the cache states agree with the files on disk and with playback.
     * It returns whether anything changed, and onPostExecute then redraws the list. doInBackground
     * reads activity directly, so the field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180597 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refreshNeeded = false;
            if (playlist != null && activity.audioCacheService != null) {
                // These two policy answers are read once per pass, before the loop, and apply to
                // every item.
                boolean cacheAllowed = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item from
                    // AudioItem.empty() stands in for the current item.
                    AudioItem currentItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String pageUrl = audioItem.uri;
                        boolean sameItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(pageUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(pageUrl);
                            // Downloaded items: an overwrite flag whose file has vanished is
                            // cleared. A DOWNLOADED item without the flag gets it when its file is
                            // present, and otherwise drops back to NONE.
                            if (cacheItem.overwrite) {
                                boolean stillHasFile = cacheAllowed && activity.isFileCached(cacheItem.fileName);
                                if (!stillHasFile) {
                                    activity.audioCacheService.setItemOverwrite(pageUrl, false);
                                    refreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stillHasFile = cacheAllowed && activity.isFileCached(cacheItem.fileName);
                                if (stillHasFile) {
                                    activity.audioCacheService.setItemOverwrite(pageUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(pageUrl, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items start downloading when the policy allows and the item
                            // is not a live stream. PLAYING or STREAMING marks on anything but the
                            // service's current item become STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!sameTrack || !sameItem)) {
                                activity.audioCacheService.setItemStatus(pageUrl,
                                        CacheItem.CacheState.STOPPED);
                                refreshNeeded = true;
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service
                        // state. If it is neither playing nor paused, the loop continues to the
                        // next item, and this item alone does not set refreshNeeded.
                        if (sameTrack && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(pageUrl,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(pageUrl,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(pageUrl,
                                        CacheItem.CacheState.PAUSED);
                            }
                            refreshNeeded = true;
                        }
                    }
                } else {
                    // Without a service, only the overwrite and disk reconciliation runs, with no
                    // playback states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String pageUrl = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(pageUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(pageUrl);
                            if (cacheItem.overwrite) {
                                if (cacheAllowed && activity.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemOverwrite(pageUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemOverwrite(pageUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(pageUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshNeeded = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when a state
            // changed, the pass was not cancelled and the list view exists.
            Boolean refreshNeeded = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

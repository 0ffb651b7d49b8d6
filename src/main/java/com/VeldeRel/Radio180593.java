/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a title
 * line and an elapsed-time line. Playback happens in AudioService and downloads in
 * AudioCacheService; both are bound in onStart and released in onStop. Their state comes back
 * through local broadcasts, which AudioServiceReceiver turns into title, time, seek bar and button
 * updates, and BlinkTimer flashes the time while paused. The playlist either comes from a
 * PlaylistManager service, which loads it or expands it when nothing is saved and reports to
 * PlaylistManagerReceiver, or is built in onCreate from resource arrays. Ringtone, share, download
 * and track-info actions come from context-menu groups whose item id is the track index.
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
 * The activity acts as its own click listener for the transport buttons and as the adapter's
 * track-click and context-menu listener, which is why refreshPlaylistAdapter passes this three
 * times to AudioListAdapter.
 */
public class Radio180593 
        extends AndromoActivity 
        implements 
                View.OnClickListener, AudioListAdapter.TrackClickListener, 
                AudioListAdapter.ItemContextListener 
{
    //region Fields
    // Permission request codes; they also select the ringtone type
    private static final int CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * These three codes go to ActivityCompat.requestPermissions and come back unchanged in
     * onRequestPermissionsResult, which maps each one to a RingtoneManager type.
     */
    private static final int CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, started with startActivityForResult
     * rather than requestPermissions. onActivityResult matches it and then replays the request
     * saved in pendingPermissionType and pendingTrackIndex.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_PROGRESS is what starts a track-info lookup, because onPrepareDialog launches the
     * task for gettingTrackInfoItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu group ids; the item id is the track index
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    /**
     * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
     * groups; groups 11 to 19 are acted on in onContextItemSelected whenever a menu item carries
     * one of those group ids.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AUTOPLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_STREAM_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_RESET_PLAY_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();
    /**
     * The item whose track info is being fetched. It is set before showDialog(DIALOG_PROGRESS),
     * read by onPrepareDialog, and cleared when the result is shown or the progress dialog is
     * cancelled. It is saved as a parcelable under "GettingTrackInfo", so after recreation
     * onCreate treats it as a track-info restore.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. It is kept so that cancelling the progress dialog or onDestroy can
     * call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value that the live-stream lookup passes to onError for codes -1 and -3.
     * isNewBadHtml compares a stream uri against it, and a match makes onPrepareDialog show
     * StreamInfo.empty() instead of starting another lookup. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it for
     * their fallback text.
     */
    int appTitleId = -1;
    /**
     * True while the track-info dialog is up. onPrepareDialog fills the dialog only when it is
     * set, and onCreate uses it to pass a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand. It gates
     * loadPlaylist, onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    // Should the first track start playing once the playlist is ready?
    private boolean pendingAutoPlay;
    // Is this view's configuration being retained?
    private boolean configRetained;
    // Do we need to start the progress action when it is ready?
    private boolean startProgressWhenReady;
    // Do we need to show the refresh action?
    private boolean needRefreshAction;
    /**
     * serviceBinding is set as soon as bindService is requested, so a second onStart before the
     * connection arrives does not bind again. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the bindService return value in onStart, and again to true when the connection
     * arrives.
     */
    private boolean cacheServiceBound;
    /**
     * Null until onServiceConnected and again after onDestroy. onServiceDisconnected clears only
     * serviceBound and keeps this reference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The title view is looked up lazily. playTrack and onStop null it so that the next
     * updateNowPlaying, which sets the title only when this is null, pulls fresh text from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText. It also serves as the host for positionUpdater posts when
     * seekBar is null, and BlinkTimer toggles its visibility.
     */
    private TextView timeCurrentView;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop nulls it again.
     * While it is null, positionUpdater and POSITION_CHANGED update the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. Expanding its action view
     * shows progress while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. The Stopped
     * handling compares it with the no_track string, and it survives recreation under
     * "StatusText".
     */
    private String statusText;
    private ActiveTask cacheLoadTask;
    /**
     * The activity's playlist. It is built in onCreate or replaced by PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and it may be swapped for the service's own instance when the two match
     * on connection.
     */
    private Playlist playlist;
    /**
     * The ringtone, notification and alarm menu entries appear only when their flag is true. All
     * three start false, while share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick. Starting from false, the first tick hides the time and the next
     * shows it.
     */
    private boolean timeVisible = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheCleanupTask cleanupTask;
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the permission
     * dialog or the settings screen. -1 means nothing is pending, and every outcome path resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the info dialog. They are filled before
     * showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog, and saved in onSaveInstanceState so
     * a rotated dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackSource playerMode = PlaybackSource.STREAM;
    /**
     * A single Toast is reused by showToast, so repeated messages replace the text of the visible
     * toast instead of stacking new ones.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread. Runnables posted to it therefore run on the
     * main thread, where the dialog calls in showTrackInfo and onPrepareDialog happen.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * The track from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first runs with both a playlist and a service consumes it and resets
     * it to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder, and its serviceRef yields the service
            // instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons up to date immediately, because broadcasts sent
            // before binding were not seen.
            updateNowPlaying();
            // When this screen's playlist is the one paused in the service, the time starts
            // blinking right away, as the Paused broadcast would have done.
            if (audioService != null
                    && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // ours, the activity adopts the service's instance so both share one current index and
            // state. If the service has none, or an empty one, it gets ours. A non-matching,
            // non-empty service playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Autostart is switched off on every hand-over, so only the explicit
                        // playTrack calls below begin playback.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit autoplay index takes priority. The early return keeps track 0 from
                // also being started, and both autoplay flags are cleared. Unlike
                // refreshPlaylistAdapter, this path does not check whether the service is already
                // playing.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // pendingAutoPlay is true only for a fresh launch that did not come from a
                // notification, so it starts the first track once.
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays, so later null checks on
            // it still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is taken from the binder the same way as for the audio connection. Then
            // selectFile and prefetchFile run once per connection, in that order, with fixed cache
            // file names.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchFile("Radio180593_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Both fields are reset, so a later onStart binds again.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view may not have been found yet, so a tick before setTimeText has run does
            // nothing.
            if (timeCurrentView != null)
            {
                if (timeVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // The flag flips after it is applied, so it always holds the opposite of what is
                // currently shown.
                timeVisible = !timeVisible;
            }
        }
    });

    // Refreshes the playback position once a second while playing
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // There are two branches. With a seek bar, progress and text are updated and the
            // repost goes through the seek bar; without one, only the text changes and the repost
            // goes through timeCurrentView. A position of -1 means none is known and shows "0:00".
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so the loop
                    // ends by itself on pause or stop. updateNowPlaying restarts it, and onStop
                    // removes it from both views.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio180593.this.positionUpdater, 1000L);
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(Radio180593.this.positionUpdater, 1000L);
            }
        }
    };
    //endregion

    //region Methods
    //region Private Methods
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text. With a title it gives "Title (artist, album, year)", leaving out
        // empty parts, for example title "Song", artist "A", no album, year "1999" gives "Song (A,
        // 1999)". A shareable URL is then appended after a space. Without a title the uri alone is
        // used, whether or not it is shareable.
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The brackets are added only when at least one of artist, album or year is
                // non-empty, so a bare title such as "Song" stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                    title += " (";
                if (hasArtist)
                {
                    title += artist;
                    if (hasAlbum)
                        title += ", " + album;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasAlbum)
                {
                    title += album;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                    title += year;
                if (hasArtist || hasAlbum || hasYear)
                    title += ")";
                nowPlaying = title;
                // Only titled items get the URL appended; an untitled item has already used its
                // uri as the whole text.
                if (item.hasShareableUrl())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format string, so a null item still
        // yields that string filled with "".
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
     * access is known. The request is recorded first, so every asynchronous answer can find the
     * track again. When storage permission is missing, the result arrives later in
     * onRequestPermissionsResult; when it is already granted, the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemIndex;
        int writeExternalStoragePermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, a confirm dialog explains the request
            // first. OK starts the system request with the pending code; Cancel and back both drop
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                // The Cancel button shares this listener, so anything other than
                                // the positive button falls to default and clears the pending
                                // state.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio180593.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            else
            {
                // The permission is requested without a rationale, using the caller's code, which
                // onRequestPermissionsResult maps back to a ringtone type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                return;
            }
        }

        // Reached only when permission is already granted. The request code chooses the
        // RingtoneManager type, and an unknown code does nothing.
        switch (requestCode)
        {
        case CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
            setRingtoneForTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            setRingtoneForTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            setRingtoneForTrack(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the playlist manager service to load the saved playlist file. The answer comes as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
        // passes one day, or 0 while track info is being restored, and onRestart passes one day.
        Intent intent = new Intent(
                "com.VeldeRel.Radio180593.PlaylistManager.action.LOAD",
                null,
                this,
                Radio180593_PlaylistManager.class);
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180593_playlist.json");
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        this.startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The lookup is over, so the task and pending item are cleared first. Otherwise
        // onSaveInstanceState would keep gettingTrackInfoItem and a recreated activity would start
        // the lookup again.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) creates it afresh and runs onPrepareDialog
                    // again.
                    removeDialog(DIALOG_PROGRESS);
                    String trackInfoShoutcast = "";
                    // A null or empty StreamInfo gives just the item title with no stream status
                    // block.
                    if (info == null || info == StreamInfo.empty())
                        trackInfoTitle = item.title;
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is placed below the station title after a blank
                        // line, for example "Station", newline, newline, "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + info.getSongTitle() :
                                item.title;
                        // The status block has one line each for online or offline (status other
                        // than 0 means online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                                info.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners,
                                                info.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    // The local trackInfoShoutcast shadows the field, so the field is written
                    // through the explicit this reference.
                    Radio180593.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Live streams carry no artist, album or year here, so those sections are
                    // blanked and onPrepareDialog hides them.
                    Radio180593.this.trackInfoArtist = "";
                    Radio180593.this.trackInfoAlbum = "";
                    Radio180593.this.trackInfoYear = "";
                    Radio180593.this.trackInfoDescription = item.description;
                    Radio180593.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio180593.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, stores the mode name under "PLAYLIST_MODE", and shows the message when
     * it is non-empty. getPlaylistMode reads that preference first, so the choice outlives the
     * activity.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        // From here the local playlist shadows the field and refers to the service's playlist.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously, so an immediately following
                // getPlaylistMode sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode rather
     * than by writing a playlist field, and the mode name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share clickListener, so it must tell them apart by the which argument.
     * cancelListener covers back or an outside tap, which fire neither button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only if it is playing this screen's playlist. Playback from
        // another playlist therefore leaves the play button shown here. Exactly one of play and
        // pause is visible after this method.
        isPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file system for the path getCachedPath returns.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from the last recorded failure, including every
     * non-null value while lastBadHtml is still null.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. The current-index carry-over happens only when the service's playlist is not
     * isEqualTo the activity's but matches the new one. A service playlist that matches neither
     * makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri. For example, if the service plays the fourth entry of
                    // an older copy of the same list, index 3 is carried over to the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service had a playlist, so the list rows
                // show the live state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks each precondition in turn and reports the first failure with a long toast: mounted
     * external storage, a playlist, a valid index, a track that is not a live stream, and
     * telephony when the type is a phone ringtone. If all pass, the work goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        AudioItem item;
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request and asks for confirmation. OK opens the system write-settings screen for
     * the package, and the answer comes back through onActivityResult under
     * CODE_WRITE_SETTINGS_PERMISSION. Cancel or back drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.VeldeRel"));
                            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                        }
                        break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and re-texted
     * each time after that.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color: the text color of the toolbar theme is used instead, and if that
     * theme is 0 the previous themeColor stays. The accent is derived from the themed context with
     * themeColor as its fallback. Play, pause and stop are tinted with SRC_IN, and the title and
     * time text are recolored.
     */
    private void applyThemeColor(int toolbarSwatch)
    {
        int theme;
        if (toolbarSwatch == -1)
        {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, theme));
        }
        else
            themeColor = toolbarSwatch;
        accentColor = themeColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, theme),
                    themeColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Finds the time view on first use; while the layout has no such view, calls do nothing.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Makes the given index current on the activity's playlist, hands that playlist to the service
     * and sends a play intent with the index. Nothing happens until the service is connected, or
     * if the adapter has no item at that index. recyclerView must already be set, which onCreate
     * does.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem nextTrack = adapter != null ?
                (AudioItem)adapter.getItem(trackIndex) :
                null;
        if (nextTrack != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the following updateNowPlaying load the new
            // track's text from the service.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the connection has dropped. When
            // still bound, the display is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState and the Stopped
     * handling still see the last title.
     */
    private void setTrackTitle(String track)
    {
        statusText = track;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(track);
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for anything else. All callers here pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int ringtoneTypeName;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeName);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion of the playlist from the resource arrays. An empty expander with the
     * folder, automatic expansion, the current shuffle mode, repeat off and this class as owner is
     * published through setCurrentPlaylist before the EXPAND intent is sent. The manager answers
     * with PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, and both hide the refresh
     * progress again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.VeldeRel.Radio180593.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio180593_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio180593/radio_playlist_635337_516441_180593";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio180593_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build());
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio180593_track_files);
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio180593_track_titles);
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio180593_track_descriptions);
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio180593_track_types);
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180593_playlist.json");
        // The expanded result is saved to the playlist file by the manager, so PLAYLIST_EXPANDED
        // does not call savePlaylist.
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        // Shows refresh progress now, or marks it to start once the options menu exists.
        updateRefreshAction();
    }

    /**
     * Puts the current playlist into the list and restores the scroll position. It may also start
     * autoplay. The adapter is created on the first call and only re-pointed at the playlist after
     * that.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio180593));
        else
        {
            AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        int listIndex = 0;
        // The row index comes from the activity-private preferences written by savePlaybackState,
        // defaulting to row 0.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs both a playlist and a connected service. If either is missing, the flags
        // stay set for onServiceConnected to use.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrackIndex >= 0)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.matches(servicePlaylist);
            // A track starts only if the service is stopped, or paused on a different playlist.
            // Playback already going on, or paused on this playlist, is not interrupted. The index
            // is consumed either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
        }
        else if (pendingAutoPlay)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrack(0);
        }
        else
            return;
        // pendingAutoPlay is cleared whenever either autoplay branch ran, even when the service
        // state kept playback from starting.
        pendingAutoPlay = false;
    }

    /**
     * A preferences file named after the audio activity, separate from the activity-private file
     * getPreferences uses for the list position. It holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlaybackPreferences()
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved mode wins. Without one, the mode falls back to the activity's playlist, then the
     * service, then SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPlaybackPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager returns -1, along with the player state name and the current index when a playlist
     * exists. It runs only once the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist matches this screen's. Broadcast
     * handling and button state depend on this check.
     */
    private boolean isCurrentPlaylistActive()
    {
        return this.audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime write-settings grant exists, so the answer is always true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshAction()
    {
        boolean delayed = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        }
        startProgressWhenReady = delayed;
    }

    /**
     * Collapses the progress view and cancels any deferred start, so a later menu creation does
     * not show it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this screen's playlist is the active one in the service. The title is
     * set only when no title view is cached, the time comes from the service position with -1
     * shown as "0:00", and the button state follows isPlaying.
     */
    private void updateNowPlaying()
    {
        boolean isActive = this.audioService != null
                && isCurrentPlaylistActive();
        if (isActive)
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText = position != -1 ?
                        TimeFormatter.format(position) :
                        "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()
                        && timeCurrentView != null)
                {
                    // The updater is removed before it is posted, so repeated calls leave a single
                    // once-a-second loop instead of several.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist to the manager and then requests a save to the playlist file. The
     * manager answers with PLAYLIST_SAVED, which is ignored, or an ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.VeldeRel.Radio180593.PlaylistManager.action.SAVE",
                null,
                this,
                Radio180593_PlaylistManager.class);
        intent.putExtra(
                "com.VeldeRel.PlaylistManager.extra.FILENAME",
                "Radio180593_playlist.json");
        Radio180593_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }
    //endregion

    //region Local Classes
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's answers to loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service is re-pointed later only if it
                // has no playlist or its playlist matches the one being replaced.
                boolean updateAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio180593.this.getPlaylistMode();
                Playlist newPlaylist =
                        Radio180593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat is forced off and the shuffle mode comes from preferences, so a
                    // loaded file cannot override the user's stored shuffle choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is written back straight away through savePlaylist,
                    // after the modes above are applied.
                    savePlaylist();
                    if (updateAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If this playlist is paused in the service, blinking resumes, matching what
                    // the Paused broadcast does.
                    if (audioService != null
                            && isCurrentPlaylistActive()
                            && audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist. Expand our new playlist
                expandPlaylist();
            }
            else if ("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that nothing is saved here and the refresh progress
                // is hidden even when the manager returned no playlist.
                boolean updateAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio180593.this.getPlaylistMode();
                Playlist expandedPlaylist =
                        Radio180593_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.VeldeRel.Radio180593.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus name; a name that is not one of its constants
                // makes valueOf throw. Only ERROR_EXPANDING needs UI work, because it ends the
                // refresh progress started by expandPlaylist.
                String statusString = intent.getStringExtra(
                        "com.VeldeRel.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to playback broadcasts from AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the active one, so playback
            // started from another playlist does not change this screen.
            boolean isCurrentPlaylist = isCurrentPlaylistActive();
            if (!isCurrentPlaylist)
                return;

            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.VeldeRel.extra.STATE");
                intent.getIntExtra(
                        "com.VeldeRel.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must be present and name a PlaybackState, otherwise valueOf
                // throws.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // Preparing shows the new title and the pause button, stops blinking with the time
                // left visible, and resets progress to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null)
                    {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Playing:
                    // updateNowPlaying also restarts the once-a-second position loop.
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null)
                    {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused keeps the current time on screen and starts it blinking.
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                case Stopped:
                    // This is the only place that looks up the seek bar.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null)
                    {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already shows the no_track text, so a
                    // stopped player shows nothing instead of the last track.
                    String status = statusText;
                    if (status != null)
                        if (!status.equals(
                                Radio180593.this.getString(R.string.no_track)))
                            setTrackTitle("");
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows, so per-row play state stays in step.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Without a SEEK_POSITION extra the position reads 0 and shows "0:00".
                    int seekPosition = intent.getIntExtra(
                            "com.VeldeRel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra(
                            "com.VeldeRel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String string = intent.getStringExtra(
                        "com.VeldeRel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, new
                // text is blanked unless the title already shows that placeholder. For example, a
                // stopped player showing "Song" is cleared to "", while one showing the
                // placeholder takes the incoming text.
                if (string == null || string.length() == 0)
                    string = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState audioServiceState =
                                audioService.getState();
                        if (audioServiceState == AudioService.PlaybackState.Stopped)
                        {
                            String status = statusText;
                            if (status != null)
                                if (!status.equals(
                                        getString(R.string.no_track)))
                                    string = "";
                        }
                    }
                }
                setTrackTitle(string);
            }
            else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action))
            { }
            else if ("com.VeldeRel.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title line; an error broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.VeldeRel.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the service's
     * playback state. The Boolean result tells onPostExecute whether the list must be redrawn.
     */
    final class CacheCleanupTask
            extends AsyncTask
    {
        Radio180593 radio;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean needRefresh = false;
            Playlist playlist = radio.playlist;
            if (playlist != null && radio.audioCacheService != null)
            {
                // isWifiConnected takes NetworkPolicy.isStorageAvailable() and isOnline takes
                // isDownloadAllowed(). When the first is false, every cached file is treated as
                // missing below.
                boolean isWifiConnected = NetworkPolicy.isStorageAvailable();
                boolean isOnline = NetworkPolicy.isDownloadAllowed();
                if (radio.audioService != null)
                {
                    Playlist servicePlaylist = radio.audioService.getPlaylist();
                    boolean isCurrentPlaylist = radio.playlist.matches(servicePlaylist);
                    // When another playlist is active, each item is compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem servicePlaylistItem = isCurrentPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        // Checking isCancelled on each item lets cancel(true) from onStop end the
                        // loop early.
                        if (isCancelled())
                            break;
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(servicePlaylistItem);
                            if (radio.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                CacheItem.CacheState status;
                                // An entry marked overwrite whose file is gone loses the mark. A
                                // plain DOWNLOADED entry gains the mark when its file exists and
                                // is reset to NONE when it does not, so every DOWNLOADED entry is
                                // reconciled in one pass.
                                if (cacheItem.overwrite)
                                {
                                    boolean fileExists = isWifiConnected ?
                                            radio.cacheFileExists(cacheItem.fileName) :
                                            false;
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setItemOverwrite(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isWifiConnected ?
                                            radio.cacheFileExists(cacheItem.fileName) :
                                            false;
                                    if (fileExists)
                                        radio.audioCacheService.setItemOverwrite(uri, true);
                                    else
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needRefresh = true;
                                }
                                status = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current item on this
                                // playlist is set to STOPPED.
                                if (isOnline && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        radio.audioCacheService.download(playlistItem.uri);
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; this is checked whether or not it is
                            // downloaded.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    radio.audioCacheService.setItemStatus(uri,
                                            radio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service, only file presence is reconciled; no
                    // playback states are set and no queued downloads start.
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (radio.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.overwrite)
                                {
                                    boolean fileExists = isWifiConnected ?
                                            radio.cacheFileExists(cacheItem.fileName) :
                                            false;
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setItemOverwrite(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isWifiConnected ?
                                            radio.cacheFileExists(cacheItem.fileName) :
                                            false;
                                    if (fileExists)
                                        radio.audioCacheService.setItemOverwrite(uri, true);
                                    else
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            Boolean refreshAdapter = needRefresh;
            return refreshAdapter;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is unboxed before isCancelled is checked, and the adapter is redrawn only
            // when something changed and the task was not cancelled.
            boolean needRefresh = (Boolean)result;
            if (!isCancelled())
            {
                if (needRefresh && radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered for the ringtone-set and error broadcasts; both are received without further
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.VeldeRel.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    //endregion
    //endregion

    //region Overridden Methods
    //region Public Overridden Methods
    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indices, which the adapter may pass for no row, are ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared ThemeChecker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio180593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // An invalid index, or no playlist, produces a menu with no header and no items. Each item
        // uses the track index as its id, which onContextItemSelected reads back through
        // getItemId.
        if (playlist == null || playlist.isValidIndex(trackIndex) == false)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(
                    CONTEXT_MENU_TRACK_INFO_GROUP,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also requires telephony, the same check setRingtoneForTrack makes, so
        // devices without a phone never offer it.
        if (ringtoneEnabled && hasTelephony())
            menu.add(
                    CONTEXT_MENU_RINGTONE_GROUP,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(
                    CONTEXT_MENU_NOTIFICATION_SOUND_GROUP,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(
                    CONTEXT_MENU_ALARM_SOUND_GROUP,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(
                    CONTEXT_MENU_SHARE_GROUP,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches clicks on the transport and mode controls by view id.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this screen's playlist to the service and starts at its current index, or
            // 0 without a playlist, with PLAYER_TYPE 3.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.VeldeRel.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When this playlist is active, previous goes to the service. Otherwise only the local
            // cursor moves and the list is redrawn, without starting playback. Next below behaves
            // the same way.
            if (isCurrentPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistActive())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast reports the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
            // cycle starts from OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode :
                    Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        boolean isCurrentTrack;
        // The item id is the track index. An id of -1 marks items not built by this screen, which
        // go straight to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
        case CONTEXT_MENU_TRACK_INFO_GROUP:
            if (playlist != null)
            {
                AudioItem audioItemInfo = playlist.getItem(itemId);
                if (audioItemInfo != null)
                {
                    audioItemInfo.type.isLiveStream();
                    // Only the item is recorded here; showing the progress dialog triggers
                    // onPrepareDialog, which starts the actual lookup.
                    gettingTrackInfoItem = audioItemInfo;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
        case CONTEXT_MENU_RINGTONE_GROUP:
            // Each sound group checks its flag again. If settings cannot be written yet, the
            // write-settings prompt comes first, and onActivityResult then continues with the
            // storage permission step.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(
                            CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                            itemId);
                else
                    requestWriteSettingsPermission(
                            CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                            itemId);
            }
            break;
        case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(
                            CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                            itemId);
                else
                    requestWriteSettingsPermission(
                            CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                            itemId);
            }
            break;
        case CONTEXT_MENU_ALARM_SOUND_GROUP:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(
                            CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                            itemId);
                else
                    requestWriteSettingsPermission(
                            CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                            itemId);
            }
            break;
        case CONTEXT_MENU_SHARE_GROUP:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(itemId);
                    if (shareItem != null)
                    {
                        // The share text is built the same way as the options-menu share for a
                        // non-playing track, with the app name as fallback when the text comes out
                        // empty.
                        String shareText = buildNowPlayingText(shareItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appTitleId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        case CONTEXT_MENU_DOWNLOAD_AUTOPLAY_GROUP:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream())
                {
                    // Builds a PendingIntent that plays this track once the download finishes. It
                    // carries the index, playlist id, manager prefix, optional title, and a nested
                    // PendingIntent that reloads the playlist file first. Each PendingIntent gets
                    // its own NotificationIds.next() code, so Android does not merge it with an
                    // earlier one built from an equal intent.
                    int requestCode = NotificationIds.next();
                    Playlist autoPlayPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                            "com.VeldeRel.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    if (autoPlayPlaylist != null)
                        playIntent.putExtra(
                                "com.VeldeRel.extra.PLAYLIST_ID",
                                autoPlayPlaylist.id);
                    playIntent.putExtra(
                            "com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio180593_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.VeldeRel.extra.TITLE", title);
                    Intent playlistLoadIntent = Radio180593_PlaylistManager.createLoadIntent(
                            this,
                            "Radio180593_playlist.json");
                    playIntent.putExtra(
                            "com.VeldeRel.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    NotificationIds.next(),
                                    playlistLoadIntent,
                                    0));
                    PendingIntent playPendingIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0);
                    // If no PendingIntent is obtained, the user is told and nothing is downloaded;
                    // the item still counts as handled.
                    if (playPendingIntent == null)
                    {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the same request is sent
                    // as a DOWNLOAD intent with the autoplay flag and PendingIntent as extras.
                    if (audioCacheService != null)
                        audioCacheService.downloadFileI(
                                audioItem.uri,
                                false,
                                true,
                                playPendingIntent);
                    else
                    {
                        Intent downloadIntent = new Intent(
                                "com.VeldeRel.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case CONTEXT_MENU_DOWNLOAD_GROUP:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                // A plain download needs the same checks as the autoplay download, downloadable
                // and not live, but carries no autoplay intent.
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream())
                    if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri);
                    else
                    {
                        Intent downloadIntent = new Intent(
                                "com.VeldeRel.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
            }
            break;
        case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if (playlist != null && audioCacheService != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        case CONTEXT_MENU_PLAY_GROUP:
        case CONTEXT_MENU_STREAM_GROUP:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_MENU_PAUSE_GROUP:
            if (audioService != null && playlist != null)
            {
                // Pause, stop and reset act on the service only when the chosen row is the current
                // track of this playlist in the service; for other rows pause and stop do nothing.
                isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (isCurrentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case CONTEXT_MENU_STOP_GROUP:
            if (audioService != null && playlist != null)
            {
                isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (isCurrentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        case CONTEXT_MENU_RESET_PLAY_GROUP:
            if (audioService != null && playlist != null)
            {
                boolean progressReset = false;
                isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (isCurrentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // For the current track the service restarts the track and the cached progress
                    // is zeroed. For any other track only the cached progress is zeroed, which
                    // requires the cache service.
                    audioService.resetTrack();
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(itemId), 0);
                    progressReset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                    progressReset = true;
                }
                if (progressReset)
                {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    else
                    {
                        Intent deleteIntent = new Intent(
                                "com.VeldeRel.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.VeldeRel.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters. The controls stub is inflated before the buttons are looked up, the
        // list is configured before any refreshPlaylistAdapter call, and saved state is restored
        // before deciding how to obtain the playlist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio180593_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain the recycler; it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1)
            appTitleId = AppInfo.getAppNameResId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A restore counts as track-info work when the dialog was open or a lookup was still
            // pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;
        // Autoplay of the first track is armed only on a first creation not opened from a
        // notification. A rotation, which supplies savedInstanceState, never arms it.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file, using a
        // one-day max age normally and 0 while track info is being restored. A non-expandable one
        // is built here from the resource arrays and shown at once.
        if (!Radio180593_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio180593_track_types,
                    R.array.Radio180593_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio180593/radio_playlist_635337_516441_180593";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        R.array.Radio180593_track_files,
                        R.array.Radio180593_track_titles,
                        R.array.Radio180593_track_descriptions,
                        R.array.Radio180593_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load is already running, so its broadcasts will deliver the playlist. Only a first
            // creation recomputes the expandable flag, because a restore read it from the bundle,
            // and progress shows if the manager is expanding.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio180593_track_types,
                        R.array.Radio180593_track_files);
            if (Radio180593_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission resumes the recorded
        // request at the storage-permission step. A denial drops it.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled and the pending item dropped, so no callback shows a dialog
        // for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshPlaylistAdapter can scroll back to
        // it.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. Restart expands again when the manager's status
        // is EXPANDED, reloads with a one-day max age when it is SAVED, and does nothing for other
        // statuses.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus expanderState =
                    Radio180593_PlaylistManager.readStatus(this);
            if (expanderState == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (expanderState == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }
    //endregion

    //region Protected Methods
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the managed dialogs. Their content is filled in onPrepareDialog, which runs on
        // every showDialog.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(
                            R.layout.audio_track_info,
                            null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton)
                                {
                                    // Closing the dialog by OK or by cancel clears the flag, so
                                    // onSaveInstanceState stops restoring it.
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();
        case DIALOG_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the running lookup, drops the pending item and
                            // removes the dialog. A cancel with no task running leaves everything
                            // as it is.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
            return progress;
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(
            int toolbarColor,
            int readableColor)
    {
        // A toolbar color of -1 means none; otherwise it fills the controls bar. readableColor
        // goes to applyThemeColor, where -1 also falls back to the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout mediaControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null)
                mediaControls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(readableColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // A visible share item is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed starts here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean shuffleModeChanged = false;
        // Despite its name, shuffleModeChanged marks the item as handled. The shuffle cases leave
        // it false, so after changing the mode they also reach the superclass.
        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat options act only when a playlist exists; otherwise they also fall through
            // to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                shuffleModeChanged = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                shuffleModeChanged = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                shuffleModeChanged = true;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            shuffleModeChanged = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            shuffleModeChanged = true;
            break;
        case R.id.share:
            String shareText = "";
            // With a track loaded in the service, the text uses its now-playing text, unless that
            // is the no_track placeholder, plus the item's shareable URL. Otherwise the local
            // current item is used. An empty result falls back to the app name.
            if (audioService != null && audioService.hasTrack())
            {
                String audioServiceTitle = audioService.getNowPlayingText();
                if (audioServiceTitle != null && audioServiceTitle.length() > 0)
                {
                    String defaultTitleString = getString(R.string.no_track);
                    if (!audioServiceTitle.equals(defaultTitleString))
                        shareText = getString(R.string.listening_to, audioServiceTitle);
                }
                AudioItem audioServiceItem = audioService.getCurrentItem();
                if (audioServiceItem != null)
                {
                    if (audioServiceItem.hasShareableUrl())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioServiceItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appTitleId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            shuffleModeChanged = true;
            break;
        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt, so the scroll position
            // comes back after the refresh.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            shuffleModeChanged = true;
            break;
        default:
            break;
        }

        if (!shuffleModeChanged)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog prepared)
    {
        super.onPrepareDialog(id, prepared);
        // Fills the dialogs before they are shown: the track-info dialog from the trackInfo
        // fields, and the progress dialog by starting the lookup.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title string.
                    if (titleTextView != null)
                        titleTextView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        Radio180593.this.getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when that field is
                    // non-empty, and collapsed with GONE otherwise. The same rule repeats for
                    // album, year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Without a description, or without its text view, the method returns before
                    // the scroll restore, so the saved scroll offset is applied only when a
                    // description is shown.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        }
                        else
                            return;
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        return;
                    }
                    // The scroll is posted because the dialog has not been laid out yet; scrolling
                    // now would be clamped to an empty view.
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null)
                        scrollview.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            break;
        case DIALOG_PROGRESS:
            // With no pending item there is nothing to fetch. The removal is posted so it runs
            // after the current showDialog call returns.
            final AudioItem itemToProcess = gettingTrackInfoItem;
            if (itemToProcess == null)
            {
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                break;
            }
            if (itemToProcess.type.isLiveStream())
            {
                // A stream whose uri matches the last failure skips the network lookup and shows
                // the dialog with StreamInfo.empty().
                if (isNewBadHtml(itemToProcess.uri))
                {
                    gettingTrackInfoItem = itemToProcess;
                    LiveStreamInfoTask task = new LiveStreamInfoTask(
                            new LiveStreamInfoTask.DownloadListener()
                            {
                                @Override
                                public void onDownloaded(StreamInfo info)
                                {
                                    showTrackInfo(itemToProcess, info);
                                }

                                @Override
                                public void onError(String html, int code)
                                {
                                    // Only codes -1 and -3 record the failure, so later requests
                                    // for that stream skip the lookup.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = html;
                                }
                            });
                    trackInfoTask = task;
                    task.execute(itemToProcess.uri);
                }
                else
                    showTrackInfo(itemToProcess, StreamInfo.empty());
            }
            else
            {
                gettingTrackInfoItem = itemToProcess;
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A null TrackInfo gives a null title, which falls back to the item title,
                        // and empty artist, album and year.
                        String title = info != null ? info.title : null, artist = info != null ? info.artist : "",
                                album = info != null ? info.album : "", year = info != null ? info.year : "";
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                        trackInfoTitle = title != null && title.length() > 0 ?
                                title :
                                itemToProcess.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = itemToProcess.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Bundled assets are read through a file descriptor from the APK. The path is the
                // playlist folder plus the uri, or the uri alone when the folder is null or empty.
                // Other items are fetched by uri through RemoteInfoTask.
                if (itemToProcess.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String source = itemToProcess.uri;
                        String folder = playlist.folder;
                        String path;
                        if (folder == null || "".equals(folder))
                            path = source;
                        else
                            path = folder + "/" + source;
                        task.execute(getAssets().openFd(path));
                    }
                    catch (IOException ex)
                    {
                        // Could not load file!
                        ex.printStackTrace();
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // dialog still opens with the item's own title and description.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null)
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(itemToProcess, null);
                                }
                            });
                    }
                }
                else
                {
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(itemToProcess.uri);
                }
            }
            break;
        default:
            // Do nothing
            break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The playback source preference is re-read on each start, so changes made elsewhere apply
        // when the screen returns.
        playerMode = PodcastPreferences.getPlaybackSource(this);

        // Binding uses the START action with PLAYER_TYPE 3, and happens only once until onStop
        // resets the flags.
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so start and stop stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.VeldeRel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.VeldeRel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.VeldeRel.Radio180593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.VeldeRel.Radio180593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        intentFilter);
        }

        // Shows the current service state at once, in case the connection was kept from an earlier
        // start.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart in reverse. The expandable playlist is saved unless a save is already
        // running, the cleanup task is cancelled, both services are unbound, the receivers are
        // unregistered, position updates stop, cached views are dropped, and refresh progress is
        // hidden.
        super.onStop();
        // Save the playlist so its current state is kept.
        if (playlistExpandable && !Radio180593_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cleanupTask != null)
        {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(positionUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(positionUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending lookup item is saved only when there is one, since onCreate treats its
        // presence as a restore of track-info work.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the open dialog. When the dialog is not showing,
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo)
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the configuration is retained; onPause clears the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container that onCreate filled.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Completes the storage-permission request started by setRingtoneWithPermission, using the
        // track index recorded before the request.
        switch (requestCode)
        {
        case CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForTrack(
                        pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        case CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
        {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForTrack(
                        pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        case CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
        {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForTrack(
                        pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    //endregion
    //endregion
}

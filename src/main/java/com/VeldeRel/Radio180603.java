/*
 * Runs a playlist screen: tracks appear in a RecyclerView, buttons send play, pause, stop,
 * previous and next intents to a bound AudioService, and that service's local broadcasts update
 * the buttons, title, elapsed time and seek bar. The playlist is built in place from resource
 * arrays, or else a playlist manager service loads, expands and saves it, passes it through a
 * static setter and getter, and reports by broadcast. A per-track context menu uses its group id
 * to pick the action and its item id to carry the track index. onStart binds both services and
 * registers receivers; onStop undoes this and saves the playlist.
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

public class Radio180603 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it, with this activity and the argument
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    private int toolbarColor;
    /**
     * Starts at the same fixed color value as accentColor. applyToolbarTheme replaces both once a
     * toolbar theme or swatch color is available, and the play, pause, stop, title and time views
     * are tinted with controlsColor.
     */
    private int controlsColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Last text given to setTrackTitle, stored even when the title view is absent. It survives
     * recreation under the "StatusText" key, and the Stopped and now-playing broadcasts compare it
     * with the no_track string before blanking the title.
     */
    private String statusText;

    private ActiveTask cacheClient;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy. It is null until the
     * first connection arrives, so every use below checks it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    /**
     * Holds the return value of bindService from onStart and is set again when the connection
     * arrives, so onStop unbinds only when a bind actually started.
     */
    private boolean cacheBound;

    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what the track info dialog (id 2)
     * displays. onSaveInstanceState stores each one and onCreate reads them back, so
     * onPrepareDialog can refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; null when no
     * fetch is pending. It is saved as a parcelable, and a restored non-null value makes onCreate
     * load the playlist with an age limit of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for pendingTrackInfoItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and set to null as soon as a result or a failure arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the live-stream download listener for error codes -1 and -3 and kept across
     * recreation. isNewUrl treats a uri equal to it as already tried, so onPrepareDialog shows
     * empty stream details instead of fetching again. Declared volatile, so a write from the
     * listener's thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Bound to the thread that constructs the activity; the fetch callbacks post through it so
     * removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    boolean showingTrackInfo;

    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * then starts the spinner. The flag survives recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu removes the refresh item when it
     * is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * autoPlayPending asks for the first track on a first launch; autoPlayTrack carries a track
     * index from the launch intent, -1 meaning none. Whichever of playerConnection and
     * refreshPlaylistView finds both the service and the playlist ready acts on them and clears
     * both.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean configurationRetained;

    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the track resource arrays need the manager to expand them. It decides between
     * loading through the manager and building the playlist in place, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * The playlist this screen shows. After a service connection or a manager broadcast it may be
     * replaced by the service's or the manager's instance.
     */
    private Playlist playlist;

    /**
     * Resource id from AppInfo.getAppNameResId, looked up once in onCreate while it still holds
     * -1; both share actions pass it to AppInfo.getAppName when no track text is available.
     */
    int fallbackIconRes = -1;

    /**
     * Sound request waiting on a permission: pendingRequestCode is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingRingtoneType holds the playlist item index passed in from
     * the context menu. Both are -1 when nothing waits and are reset on every cancel, denial or
     * completion.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBindRequested = false;


    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu and the matching handlers in onContextItemSelected; while the first three are false no
     * sound entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = true;
    private Toast toast = null;
    /**
     * Flipped by blinkRunner on each run to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    private PlaybackSource playerType = PlaybackSource.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Blinks the elapsed time while the service is paused on this playlist. It is started by the
     * Paused broadcast and on connection or load when paused, and stopped by the other states and
     * by onStop, each of which also forces the view visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Progress is posted on the seek bar when one is cached, otherwise on the time view.
            // The runnable re-posts itself one second later only while the service reports
            // playing, so pausing or stopping ends the chain without an explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio180603.this.progressUpdater, 1000L);
                    return;
                }

                // Without a cached seek bar only the time text is updated, and the next run is
                // posted on timeCurrentView.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(Radio180603.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Publishes the playlist through the manager's static setter before starting the save, because
     * the SAVE intent carries only the file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.VeldeRel.Radio180603.PlaylistManager.action.SAVE", null, this, Radio180603_PlaylistManager.class);
        saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180603_playlist.json");

        Radio180603_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this screen's
     * playlist; otherwise the title, time and buttons keep their current state.
     */
    private void syncPlayerState() {
        if ((audioService == null) || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasTrack()) {
            // The title is pulled from the service only when no title view is cached yet;
            // playTrack and onStop drop that cache to force a refresh.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            boolean playing = audioService.isPlaying();
            // Removing pending callbacks before posting keeps a single update chain; without it
            // each call would add another runnable and the time would refresh several times a
            // second.
            if (playing && (timeCurrentView != null)) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it.
     * AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no per-app write-settings grant to ask for, so the
     * check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Builds the share text. For title "Song", album "Blue" and year "1999" with no artist, the
     * result is "Song (Blue, 1999)". A remote item appends a space and its URI. With no title the
     * URI alone is used. A null item gives "", so the callers fall back to the app name.
     */
    private String describeTrack(AudioItem item) {
        String track = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    // Album comes first, then artist, then year, comma separated. With artist
                    // "Ann" and year "2001" only, "Song" becomes "Song (Ann, 2001)"; with none of
                    // the three the title stays bare.
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                track = title;

                // Items with a shareable URL get a space and their uri appended after the title
                // and its bracket.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0)
                        track += " ";

                    track += item.uri;
                }
            } else {
                // A titleless item is described by its uri alone; if the uri is also empty the
                // text stays "".
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                    track = item.uri;
            }
        }

        // The assembled text fills the listening_to string resource, so the return value is that
        // formatted sentence; only an empty description yields "".
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Negative indexes are ignored; any other index starts playback through playTrack.
     */
    @Override
    public final void onTrackClick(int itemIndex) {
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id selects the action in onContextItemSelected
     * and its item id carries the track index: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Nothing is added for an index outside the playlist, and info is offered only when the
     * item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, the same check setAudioAsSound
            // applies.
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This and the overrides below answer the base activity's configuration questions with fixed
     * values: analytics title and type, no custom window color, the parent class list, not a
     * detail screen, toolbar enabled.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180603_activity_title);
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

    /**
     * Reports whether the device has a phone radio: a null TelephonyManager counts as available,
     * and only PHONE_TYPE_NONE counts as absent.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows a two-button dialog; both buttons share one click listener, which tells them apart by
     * its which argument, and the cancel listener handles dismissal by back press or outside
     * touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener okCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(okCancelListener);

        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Remembers the request, then offers the system's manage-write-settings screen for this
     * package with request code 50; onActivityResult picks the request up again from the pending
     * fields. Declining or cancelling resets them so no stale request survives.
     */
    private void showWriteSettingsDialog(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + "com.VeldeRel");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second permission step, needing WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog leads
     * to the runtime request, or the request is made at once, using the sound code as request code
     * so onRequestPermissionsResult can map it back. With it, the code maps straight to a
     * RingtoneManager type: for example (2, 5) calls setAudioAsSound(5, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored code rather than the parameter because this
                                // runs later, after the user answers; the fields still hold the
                                // values set above unless a cancel reset them.
                                ActivityCompat.requestPermissions(Radio180603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here but still reset the pending fields
            // below.
            switch (requestCode) {
                case 1:
                    setAudioAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset only on the direct path; the dialog and runtime-request paths reset them in
            // their own callbacks.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and play the stored item as ringtone,
     * notification or alarm; an empty result array counts as denied. Other codes go to the base
     * activity. The pending fields are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is not used;
     * canWriteSettings decides, and with the grant present the stored request re-enters
     * setSoundWithPermission, which still checks storage permission. The base class receives every
     * result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Hands one playlist item to SetRingtoneService with its folder and sound type. It first
     * requires mounted external storage, refuses live streams, and refuses the ringtone type when
     * no phone radio exists; each refusal, and a missing playlist or item, ends in a long toast
     * instead.
     */
    private void setAudioAsSound(int itemIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (isTelephonyAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(svcIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adopts the bound service and reconciles in a fixed order: sync the controls, blink if paused
     * on this playlist, settle on one shared playlist, and only then handle autoplay, so playTrack
     * sees the final playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio180603.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            Radio180603.this.serviceBound = true;

            syncPlayerState();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunner != null)
                    blinkRunner.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist matching ours, its instance replaces
                // ours and goes into the adapter, so activity and service work on one object; when
                // it holds none or an empty one, ours is handed over. A non-empty playlist that
                // does not match is left alone.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Every request from this screen sets player type 3 and turns auto start
                        // off.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track index from the launch intent wins over first-launch autoplay;
                // both are cleared so a later reconnection does not start playback again.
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
        }

        // Only the bound flag is reset; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio180603.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Adopts the cache service, then selects one cache file and prefetches this screen's
            // own cache file.
            Radio180603.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            Radio180603.this.cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchFile("Radio180603_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio180603.this.cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.VeldeRel.Radio180603.PlaylistManager.action.LOAD", null, this, Radio180603_PlaylistManager.class);
        loadIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180603_playlist.json");
        loadIntent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Publishes a template playlist carrying folder, stored shuffle mode, repeat OFF and owner
     * class, then has the manager fill it from the four track resource arrays and save it to the
     * same file. The result arrives as PLAYLIST_EXPANDED, which also stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.VeldeRel.Radio180603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180603_PlaylistManager.class);

        String name = "Radio180603" + "/" + "radio_playlist_635337_516441_180603";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = name;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio180603_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180603_track_files);
        expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180603_track_titles);
        expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180603_track_descriptions);
        expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180603_track_types);

        expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180603_playlist.json");
        expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Chooses the control color: -1 means no swatch, so the toolbar theme's text color is used,
     * and if the theme attribute is absent controlsColor keeps its previous value. The accent
     * color is derived from the same theme. The five controls are then tinted, skipping any view
     * the layout lacks.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlsColor = swatchColor;
            }
        } else
            controlsColor = swatchColor;

        accentColor = controlsColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlsColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlsColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlsColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Setup runs in this order: inflate the controls, wire the buttons and the list, restore saved
     * state, read launch extras, obtain the playlist, then theme the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180603_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null)
                controlStub.setVisibility(View.GONE);
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIconRes == -1)
            fallbackIconRes = AppInfo.getAppNameResId(this);

        boolean isNewEntry = false;
        // Keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling; a restored pending fetch sets isNewEntry.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                isNewEntry = true;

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

        Intent launchIntent = getIntent();

        boolean isNotification = false;
        if (launchIntent != null) {
            // An AutoPlayTrack extra selects a track. First-launch autoplay is skipped for
            // launches from a notification and for recreation from saved state.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            isNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && !isNotification;

        // If the manager is already loading or expanding, nothing new is started; its broadcast
        // will deliver the playlist, and the spinner is resumed while it expands.
        boolean managerIdle = !Radio180603_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerIdle) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio180603_track_types, R.array.Radio180603_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Radio180603_PlaylistManager.isExpanding(this);
            if (isExpanding)
                startRefreshSpinner();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio180603_track_types, R.array.Radio180603_track_files);

            // Expandable playlists go through the manager with an age limit of 86400000 ms (24
            // hours) on a plain entry, or 0 when the info dialog was showing or a fetch was
            // pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge = ((!showingTrackInfo && !isNewEntry) ? 86400000L : 0L);
                loadPlaylist(maxPlaylistAge);
            } else {
                // Otherwise the playlist is built synchronously from the resource arrays with the
                // same folder and modes expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio180603" + "/" + "radio_playlist_635337_516441_180603";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio180603_track_files, R.array.Radio180603_track_titles, R.array.Radio180603_track_descriptions, R.array.Radio180603_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates each managed dialog once: id 2 is the track info dialog, whose content view is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState, and id 3 is the indeterminate
     * progress dialog shown while info loads. Closing dialog 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates a fresh one and prepares a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog; true if the text was shown
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);

        if ((text != null) && (text.length() > 0)) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                // True only when the text view exists; without it the result is false even for
                // non-empty text.
                return true;
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Runs on every show. For id 2 it fills the rows from the trackInfo fields; for id 3 it starts
     * the fetch for pendingTrackInfoItem, whose callback later removes dialog 3 and shows dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                // The saved scroll offset is restored only when the description row shows, and is
                // posted so it runs after the dialog lays out.
                if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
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
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                // Live streams fetch stream details unless the uri was recorded in lastBadHtml, in
                // which case the empty StreamInfo gives a title-only dialog.
                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        pendingTrackInfoItem = track;
                        LiveStreamInfoTask.DownloadListener metadataListener = new LiveStreamInfoTask.DownloadListener() {
                            @Override
                            public void onDownloaded(StreamInfo metadata) {
                                showShoutcastInfo(track, metadata);
                            }
                            @Override
                            public void onError(String html, int code) {
                                // Codes -1 and -3 store the html argument in lastBadHtml; other
                                // codes are not recorded.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }
                        };
                        LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(metadataListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }

                    showShoutcastInfo(track, StreamInfo.empty());
                    return;
                }

                pendingTrackInfoItem = track;
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null TrackInfo leaves album, artist and year empty; title and
                        // description always come from the playlist item.
                        final String title = track.title, album = info != null ? info.album : "", artist = info != null ? info.artist : "",
                                year = info != null ? info.year : "", description = track.description;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The dialog work is posted to the handler so removeDialog and showDialog
                        // run on the activity's thread wherever the callback is delivered.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are read through a file descriptor; every other item goes to
                // RemoteInfoTask with its uri.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item uri: folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
                        // the uri alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }

            // With no pending item the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler thread swaps the progress dialog for the
     * info dialog, filled from the stream details and scrolled to the top.
     */
    private void showShoutcastInfo(final AudioItem track, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem track, StreamInfo metadata) {
        String shoutcastText;

        // StreamInfo.empty() is compared by reference, so that shared instance gets the plain
        // layout. With item title "Station" and song "Tune", the title becomes "Station", a blank
        // line, then "Tune". The status block is five lines.
        if ((metadata != null) && (metadata != StreamInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + newline + newline + metadata.getSongTitle() : track.title;
            // A non-zero status reads as online, zero as offline; current and unique listeners,
            // peak, maximum and bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Stream entries have no artist, album or year, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Inflates the options menu: share is pinned to the toolbar or removed, and the refresh item
     * is kept only when needRefreshAction is set, remembered in refreshMenuItem so the spinner can
     * be shown on it. A spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. With handled false the item goes to the base activity; that
     * happens after the shuffle items update the mode, after repeat items when there is no
     * playlist, and for unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio180603.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.share:
                String message = "";

                // Share text prefers the service: its now-playing text unless that is the no_track
                // placeholder, plus the current item's shareable uri. Without a service track it
                // describes the playlist's current item.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name, so the share never
                // sends an empty message.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;

            case R.id.refresh:
                // List position and playback state are stored before the expansion replaces the
                // playlist.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            default: {
                handled = false;
                break;
            }

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            handled = false;
        }

        return handled;
    }

    /**
     * Decodes the context menu: the group id names the action, the item id the track index, and an
     * item id of -1 goes straight to the base class. Actions whose conditions fail break out of
     * the switch and still report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Info stores the item and shows the progress dialog; onPrepareDialog then starts the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Sound actions first need the write-settings grant, then setSoundWithPermission
                // checks storage permission; the track index travels as its second argument.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        showWriteSettingsDialog(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        showWriteSettingsDialog(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        showWriteSettingsDialog(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    // Shares the selected track's description, falling back to the app name; a
                    // missing playlist or item is reported by toast instead.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = describeTrack(track);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconRes));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Download then play: a play intent for the track is wrapped in a PendingIntent and
            // passed to the cache download as its autoplay intent. Live streams and items that are
            // not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so one track's intent does not replace
                        // another's.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180603_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.VeldeRel.extra.TITLE", title);

                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file through the manager, alongside the playlist id and the manager's
                        // action prefix.
                        Intent loadIntent = Radio180603_PlaylistManager.createLoadIntent(this, "Radio180603_playlist.json");
                        playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileI(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download only: the same checks and routes as above, with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the case breaks out.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Both groups simply play the track.
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the item is its
            // current track.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // For the current track the service resets it and the cached progress is zeroed; for
            // other tracks only the progress is zeroed, which needs the cache service. The list
            // redraws after either.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetTrack();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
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
                break;

            // Deletes the cached file, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * statusText is updated even without a view so the text can be saved and restored; the view is
     * looked up lazily and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Shows the refresh item's action view. When the menu does not exist yet,
     * startProgressWhenReady records the request, so it ends up true exactly when refreshMenuItem
     * was null.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Collapses the spinner and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Rebinds and re-registers everything onStop released, after reading the playback source
     * preference.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackSource(this);

        // serviceBindRequested stops a second bind while the first connection is still pending;
        // playTrack sets it too when it binds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's return value, so a failed bind is tried again on the next
        // start.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so there is at most one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");

            filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180603.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from a service still bound from before; on a fresh bind
        // playerConnection does this when it connects.
        syncPlayerState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Settings file shared by name for the PLAYLIST_MODE and REPEAT_MODE keys, separate from the
     * activity-private preferences that hold list position and current track.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the stored preference, then the current playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getSettingsPreferences().getString("PLAYLIST_MODE", null);
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both the screen's and the service's playlist objects, which may be one
     * instance, then persists it; commit writes synchronously. Only a non-empty message is
     * toasted, so the menu calls with null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Pushes the repeat mode to the service and the playlist, persists it under REPEAT_MODE, and
     * toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Marks the track current, confirms it through the adapter, hands the playlist to the service
     * and sends the play intent with the index. Nothing reaches the service when the adapter has
     * no such item or the service is not connected.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", itemIndex);

            startService(svcIntent);

            // Dropping the cached title view makes the next syncPlayerState take the title from
            // the service.
            trackTitleView = null;

            // If the connection was lost, the same intent rebinds and playerConnection syncs the
            // controls once connected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlayerState();
        }
    }

    /**
     * Saves list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configurationRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, repeats the manager's last result: EXPANDED expands again, SAVED
     * reloads the file with the 86400000 ms limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio180603_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxPlaylistAge = 86400000L;

                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is taken from the live dialog
     * only while it shows; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A topColor of -1 leaves the controls bar background unchanged; headerColor goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int headerColor) {
        if (topColor != -1) {
            toolbarColor = topColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(headerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Releases everything onStart acquired. The playlist is saved first, unless the manager is
     * already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean isSaving = Radio180603_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !isSaving)
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {

            // Unbinds also when a bind was only requested, because bindService registered the
            // connection either way.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Dropping the cached views forces fresh lookups after a restart.
        trackTitleView = null;
        seekBar = null;

        // Blinking restarts from onServiceConnected after the next onStart rebinds.
        if (blinkRunner != null) {
            blinkRunner.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpinner();
    }

    /**
     * Reuses one Toast, creating it on first use; a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Routes the control buttons. Play hands over the playlist and starts its current index, or 0
     * without a playlist. Previous and next go to the service when it plays this playlist;
     * otherwise the playlist moves its own cursor and the list redraws.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String message = null;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {

                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }

                if (mode != null)
                    setRepeatMode(mode, message);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index in the activity's private preferences; refreshPlaylistView
     * reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Attaches the adapter on the first call and swaps its playlist afterwards, scrolls to the
     * saved row, then resolves pending autoplay once both service and playlist exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180603));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track, or track 0 on first launch, plays only when the service is
            // stopped or paused on another playlist, so running audio continues. For example, with
            // the service paused on this same playlist nothing restarts, yet both requests are
            // still cleared.
            if (autoPlayTrack < 0) {
                if (autoPlayPending) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playlistsEqual = playlist.matches(audioPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                        playTrack(0);
                } else
                    return;
            } else {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistsEqual = playlist.matches(audioPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }

            autoPlayPending = false;
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if ((audioService != null) && (targetPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.initialize();

                // When the service's playlist is not the screen's previous one but matches the new
                // one, the current index carries over: the service's own index if it still points
                // at the playing item, else the playing item looked up as an item, then by uri. If
                // that item moved from index 2 to 4, index 4 becomes current.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service playlist matching neither is left in place and nothing is handed
                    // over.
                    if (!audioPlaylist.matches(targetPlaylist))
                        return;

                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = targetPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = targetPlaylist.indexOf(currentItem.uri);
                        } else
                            currentTrack = -1;
                    }

                    if (targetPlaylist.isValidIndex(currentTrack))
                        targetPlaylist.setCurrentIndex(currentTrack);
                }

                // The new playlist inherits the service's playback state.
                targetPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks up the time view lazily and caches it; nothing happens when the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Pause shows only while playing this screen's playlist; play shows otherwise. For example,
     * playing true while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayer = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayer)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayer)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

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
     * Background pass that reconciles cache records with files on disk. Overwrite-flagged items
     * whose file is gone lose the flag; unflagged DOWNLOADED items gain it when the file exists
     * and drop to NONE when not. With a service, queued items download when allowed, other items'
     * PLAYING or STREAMING records become STOPPED, and the service's current item takes its live
     * state. The result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180603 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cachingAllowed = NetworkPolicy.isStorageAvailable();
                boolean downloadsAllowed = NetworkPolicy.isDownloadAllowed();

                AudioItem currentItem = null;
                boolean silentPlaylistSync = false;

                if (activity.audioService != null) {
                    silentPlaylistSync = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // current one for the sameTrack comparisons.
                    currentItem = silentPlaylistSync ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Cancellation is checked once per track, so a cancelled pass stops
                        // between items.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.overwrite) {
                                    boolean fileExists = false;
                                    if (cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                        if (new File(filePath).exists())
                                            fileExists = true;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemOverwrite(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            if (new File(filePath).exists())
                                                fileExists = true;
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setItemOverwrite(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading when downloads are allowed and
                                // it is downloadable and not a live stream; otherwise a PLAYING or
                                // STREAMING record is stopped unless it belongs to the service's
                                // current track.
                                if (downloadsAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else {
                                    if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!silentPlaylistSync || !sameTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; any other state leaves its record as
                            // is.
                            if (silentPlaylistSync && sameTrack) {
                                CacheItem.CacheState stateUpdate = null;
                                if (activity.audioService.isPlaying()) {
                                    stateUpdate = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    stateUpdate = CacheItem.CacheState.PAUSED;

                                if (stateUpdate != null) {
                                    activity.audioCacheService.setItemStatus(uri, stateUpdate);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.overwrite) {
                                    boolean fileExists = false;

                                    if (cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                        if (new File(filePath).exists())
                                            fileExists = true;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemOverwrite(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            if (new File(filePath).exists())
                                                fileExists = true;
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setItemOverwrite(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists come from the manager's static
     * getter, are reset to repeat OFF with the stored shuffle mode, synced to the service and
     * shown; a playlist that could not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the loaded list goes to the
                // service only if the service has none or holds one matching the previous
                // playlist.
                boolean playAfterLoad = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio180603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Controls and blinking are refreshed afterwards, since the service may
                    // already be paused on this list.
                    syncPlayerState();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunner != null)
                            blinkRunner.start();
                    }
                }
            } else if ("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterLoad = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio180603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.VeldeRel.Radio180603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.VeldeRel.Radio180603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries the failed status by name; only an expansion error is acted on, by
                // stopping the spinner. A name that is not a PlaylistStatus constant makes valueOf
                // throw IllegalArgumentException.
                String playlistStatusName = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring each of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.VeldeRel.extra.STATE");

                intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws on anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Stopped resets the bar and time, shows play, stops blinking, and blanks the
                    // title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Preparing shows the new title and the pause button before audio starts, with
                    // the bar and time at zero.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    }

                    // Playing resyncs, which restarts the one-second updater, and stops any
                    // blinking.
                    case Playing: {
                        syncPlayerState();

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused shows play and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null)
                            blinkRunner.start();

                        break;
                    }

                    default:
                        break;
                }

                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar when one is cached and always update the time
                // text; a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped, real
                // text is blanked unless the title already shows no_track; for example, after
                // Stopped cleared the title to "", a late title broadcast keeps it blank.
                String nowPlayingText = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                        String noTrackText = getString(R.string.no_track);
                        if (!statusText.equals(noTrackText))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.VeldeRel.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String msg = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }
}

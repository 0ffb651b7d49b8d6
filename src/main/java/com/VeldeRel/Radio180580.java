/*
 * Shows an audio playlist in a RecyclerView and lets the user play, pause, stop and step through
 * tracks; the playback work is done by AudioService and downloads by AudioCacheService, which the
 * activity binds in onStart and unbinds in onStop. Playlist data comes from
 * Radio180580_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts that PlaylistManagerReceiver turns into a new playlist field, a synced
 * service playlist and a refreshed list. AudioServiceReceiver mirrors service state changes onto
 * the control bar, and the progressUpdater and progressBlinker runnables keep the time text moving
 * or blinking. Context menu actions share tracks, fetch track info into a managed dialog, set
 * sounds after a permission chain kept in pendingType and pendingIndex, and drive the cache
 * service. The playlist, audioService and the pending fields are shared by nearly every path, so
 * their null checks and reset-to-minus-one rules matter.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio180580 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {

    /**
     * Name of the playlist file handed to the playlist manager for LOAD, SAVE and EXPAND and to
     * the load intent built for download-then-play; every path uses this one constant, so a saved
     * playlist is the one later loaded.
     */
    private static final String playlistFileName = "Radio180580_playlist.json";

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager  localBroadcastManager;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; onStart's null checks keep a receiver from being registered twice.
     */
    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    /**
     * Set from the binder in playlistConnection.onServiceConnected and nulled in onDestroy; many
     * methods copy it into a local sharedService first so one check covers the rest of the method.
     */
    private AudioService            audioService;
    /**
     * Set by cacheConnection; when it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService       audioCacheService;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Minus one means the app name resource has not been looked up yet; onCreate fills it and the
     * share actions pass it to AppInfo.getAppName as the fallback text.
     */
    int defaultTitleRes     = -1;
    /**
     * The activity's current playlist; built directly in onCreate when not expandable, replaced on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED, and swapped for the service's own instance in
     * onServiceConnected when the two match.
     */
    private Playlist playlist;

    private SeekBar             seekBar;
    private TextView            timeCurrentView;
    private TextView            trackTitleView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    private ImageButton         stopButton;

    /**
     * pendingType holds the sound action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm) and doubles as the permission request code; pendingIndex is the track index; minus
     * one in either means nothing is pending. autoPlayTrack comes from the launching intent's
     * "AutoPlayTrack" extra and is consumed once, by refreshPlaylistView or onServiceConnected.
     */
    private int
            pendingType  = -1,
            pendingIndex = -1,
    autoPlayTrack        = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlaybackSource.
     */
    private PlaybackSource      playerType   = PlaybackSource.STREAM;

    /**
     * Ids for the managed dialogs; onCreateDialog builds them and onPrepareDialog fills or starts
     * work for them on every showDialog call.
     */
    private static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_PROGRESS = 3;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    private ActiveTask cacheQueue;
    private Toast              toast      = null;
    private PlaylistCacheTask  cacheTask;

    private static boolean debugEnabled = true;

    /**
     * playlistExpandable is computed from the track type and file arrays and decides whether the
     * playlist manager is used; autoPlayPending is true only for a fresh launch not started from a
     * notification; configChanging is set in onRetainCustomNonConfigurationInstance and cleared in
     * onPause.
     */
    private boolean
            playlistExpandable,
            refreshAnimating, // set/clear during refresh
    needRefresh, // set if the refresh action is shown
            autoPlayPending,
            configChanging;
    /**
     * Found in onCreateOptionsMenu when needRefresh is set and null otherwise;
     * startRefreshAnimation falls back to the refreshAnimating flag while it is null.
     */
    private MenuItem            refreshItem;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether the title may be blanked.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView list;

    /**
     * Colors applied to the control bar; applyToolbarColors replaces themeColor and
     * themeColorBlend, and onToolbarSwatchReady stores the accent in toolbarColor.
     */
    private int
            themeColor = -536870913,
            themeColorBlend = -536870913,
    toolbarColor;
    /**
     * serviceBound and serviceBinding track playlistConnection so onStop unbinds when either is
     * set and onStart never binds twice; the three sound flags and shareAllowed gate context menu
     * entries and their actions; progressVisible is flipped on every progressBlinker tick.
     */
    private boolean
            serviceBound          = false,
    serviceBinding             = false,
    ringtoneAllowed            = false,
            notificationAllowed        = false,
            alarmAllowed               = false,
            shareAllowed               = true,
            shareMenuVisible           = true,
    progressVisible            = false;
    /**
     * Created with the activity on its thread; task callbacks post dialog changes through it so
     * they run there.
     */
    private final Handler
            handler = new Handler();

    /**
     * Text shown by the track info dialog; showTrackInfo or the TrackInfoCallback fills these
     * fields, onPrepareDialog reads them, and they are saved and restored so a recreated activity
     * can show the same dialog.
     */
    int trackInfoScrollY;
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * The item whose info is being fetched and its task. Callbacks act only when pendingItem is
     * still their own item.
     */
    AudioItem        pendingItem;
    TrackInfoTask       pendingTask;
    /**
     * Holds the uri (or the html passed to onError) of a live stream whose info fetch failed;
     * isNewHtml returns false for it, so a second request for that stream shows empty info at once
     * instead of fetching again.
     */
    volatile String  lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; a saved true makes
     * onCreate load the playlist with a max age of zero.
     */
    boolean          showingTrackInfo;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for an item and always wraps it with R.string.listening_to. Example:
     * title "Song", album "A", artist "B", empty year, no shareable url gives "Song (A, B)"; with
     * only a year of "1999" it gives "Song (1999)". Without a title the uri alone is used, and a
     * null item leaves the wrapped text empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title    = item.title;
            String album  = item.album;
            String artist = item.artist;
            // The item's year field is appended last inside the parentheses, after album and
            // artist.
            String performerOverride = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum     = (album  != null && album .length() > 0);
                boolean hasArtist    = (artist != null && artist.length() > 0);
                boolean hasOverride  = (performerOverride != null && performerOverride.length() > 0);

                // Parentheses are added only when at least one extra is non-empty; each extra
                // after the first gets a ", " separator, so album empty, artist "B", year "1999"
                // gives "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasOverride) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasOverride) {
                            title += ", " + performerOverride;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasOverride) {
                                title += ", " + performerOverride;
                            }
                        } else if (hasOverride) {
                            title += performerOverride;
                        }
                    }
                    title += ")";
                }

                // Title is non-empty on this branch, so a shareable item always gets a space
                // before its uri, as in "Song (A) http-uri".
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            } else {
                // Without a title the uri is used as is; hasShareableUrl is not consulted on this
                // branch.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Stores the request in pendingType and pendingIndex, then checks WRITE_EXTERNAL_STORAGE.
     * Without it, the permission is requested, after a rationale dialog when the platform says one
     * is needed, using type as the request code so onRequestPermissionsResult can map the answer
     * back to a sound type and read pendingIndex. With it, the sound is set at once and the
     * pending fields are cleared.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingType  = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, matching the 1, 2 and 3
                                        // cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio180580.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK clears the pending request, so
                                        // a later callback cannot act on a stale index.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu type to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
            // other values set nothing but still clear the pending fields below.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for playlistFileName with a maximum age in
     * milliseconds; the result arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.VeldeRel.Radio180580.PlaylistManager.action.LOAD", null, this, Radio180580_PlaylistManager.class);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", playlistFileName);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * Clears pendingTask and pendingItem first so any later callback for the same item fails its
     * pendingItem check, then posts the dialog work to handler because callers may be outside the
     * main thread. The title gains the stream's song title and the shoutcast block lists status,
     * listeners, peak, maximum and bitrate; artist, album and year are blanked for streams.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    String dividerLine = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by reference and marks the no-fetch path from
                    // onPrepareDialog. Example: item title "Station" and song "Tune" give
                    // "Station", two line separators, then "Tune"; an empty song title leaves just
                    // "Station".
                    if (info != null && info != StreamInfo.empty()) {
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + dividerLine + dividerLine + info.getSongTitle()) : item.title;
                        // Any nonzero status reads as online, zero as offline.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + dividerLine;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + dividerLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + dividerLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + dividerLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast   = shoutcast;
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY     = 0;
                    showingTrackInfo     = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE, the first place getShuffleMode looks.
     * commit writes synchronously. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through audioService.setRepeatMode for the service side, sets the activity playlist's
     * field directly, and stores the name under REPEAT_MODE; the toast rule matches
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside touches reach the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog  = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows pause only when play is wanted and the service holds this activity's playlist;
     * otherwise play is shown. Buttons are looked up lazily and cached, since onStop does not
     * clear these two.
     */
    private void updatePlayButtons(boolean wantPlay) {
        boolean foreground = wantPlay && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (foreground) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (foreground) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url and for the uri recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to open the system WRITE_SETTINGS screen for
     * the package; the screen is started with request code 50, which onActivityResult checks
     * before continuing with setAsSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType  = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.VeldeRel"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer but OK drops the pending request.
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so quick successive messages replace its text rather than queueing new
     * toasts; null or empty messages are ignored.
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
     * An fg of minus one means derive the text color from the toolbar theme; if that theme
     * attribute resolves to zero, themeColor keeps its previous value. themeColorBlend starts
     * equal to themeColor and becomes the theme's accent when the theme exists. The result tints
     * play, pause and stop and colors the title and time text.
     */
    private void applyToolbarColors(int fg) {
        if (fg == -1) {
            int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (res != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            themeColor = fg;
        }
        themeColorBlend = themeColor;
        int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (res != 0) {
            themeColorBlend = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res), themeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage and a playlist item at a valid index; live streams are
     * refused with a toast. A ringtone also needs a phone radio per hasPhoneService, while
     * notification and alarm sounds do not. The work is handed to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM",   item);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER",   playlist.folder);
                        intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the current index on the activity playlist, then reads the item from the adapter, so
     * list must already hold an adapter for playback to start. The play intent is sent with
     * startService so playback is not tied to the binding. trackTitleView is nulled because
     * updatePlaybackUi only fetches the now-playing text when that view reference is null. If the
     * service is not bound, binding follows and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter a = (AudioListAdapter)list.getAdapter();
        AudioItem item = (a != null) ? (AudioItem)a.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Every path that hands this playlist to the service sets playerType to 3.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
                startService(svc);
                trackTitleView = null;
                if (!serviceBound) {
                    // bind service, then update
                    serviceBinding = true;
                    bindService(svc, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // update now
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so onSaveInstanceState still
     * has the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types; callers pass only values
     * mapped from menu types 1 to 3.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event"; // activity type + generic event name
    }

    /**
     * Builds an empty playlist with folder, modes and owner class, publishes it through
     * setCurrentPlaylist, then sends the resource ids of the track arrays so the manager can
     * expand and save it to playlistFileName. The refresh animation started here is stopped by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.VeldeRel.Radio180580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180580_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio180580/radio_playlist_635337_516441_180580";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio180580_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio180580_track_files);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio180580_track_titles);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180580_track_descriptions);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio180580_track_types);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", playlistFileName);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshAnimation();
    }

    /**
     * On the first call creates the adapter with this activity as context, track click listener
     * and context listener; later calls only swap its playlist. Scroll position comes from
     * "listIndex" written by savePlaybackState. With both a playlist and a bound service, an
     * explicit autoPlayTrack wins over autoPlayPending, which plays track 0; without a service
     * nothing is consumed, so onServiceConnected handles auto-play later.
     */
    private void refreshPlaylistView() {
        if (list != null) {
            if (list.getAdapter() == null) {
                AudioListAdapter a = new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio180580);
                list.setAdapter(a);
            } else {
                AudioListAdapter a = (AudioListAdapter)list.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int  top = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(top);
                }
            }
            AudioService sharedService = audioService;
            if (playlist != null && sharedService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist svcList = sharedService.getPlaylist();
                    boolean alreadyActive = playlist.matches(svcList);
                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist. Example: paused on this same playlist, the paused track is kept;
                    // paused on another playlist, the requested track starts.
                    if (sharedService.isStopped() || (sharedService.isPaused() && !alreadyActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist svcList = sharedService.getPlaylist();
                    boolean alreadyActive = playlist.matches(svcList);
                    if (sharedService.isStopped() || (sharedService.isPaused() && !alreadyActive)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play request there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A shared file for the shuffle and repeat modes, separate from the activity's getPreferences
     * file that stores the list position and current track.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored "PLAYLIST_MODE", else the playlist's mode, else the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                AudioService sharedService = audioService;
                if (sharedService != null) {
                    mode = sharedService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index. Runs from onPause and before a manual refresh, so the
     * rebuilt list can scroll back to the same row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this activity's playlist, whatever the playback
     * state; false when the service is not bound or no playlist exists. Most UI updates and all
     * service broadcasts are gated on it.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        AudioService sharedService = audioService;
        if (sharedService != null && playlist != null) {
            Playlist svcList = sharedService.getPlaylist();
            result = playlist.matches(svcList);
        }
        return result;
    }

    /**
     * Before Android M no special permission is needed, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        int phoneType = (phone != null) ? phone.getPhoneType() : TelephonyManager.PHONE_TYPE_CDMA;
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, expands its action view and clears the flag; without it, records
     * the request in refreshAnimating so onCreateOptionsMenu can start the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        // start the animation
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears refreshAnimating even when no menu item exists, so a pending start is dropped too.
     */
    private void stopRefreshAnimation() {
        // stop the animation
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only when
     * trackTitleView is null, which playTrack arranges. A position of minus one shows "0:00".
     * While playing, any queued progressUpdater on the time view is removed before a new one is
     * posted one second out, so only one update chain runs.
     */
    private void updatePlaybackUi() {
        boolean playing;
        AudioService sharedService = audioService;
        if (sharedService != null && isPlaylistPlaying()) {
            if (sharedService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(sharedService.getNowPlayingText());
                }
                int pos = sharedService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                playing = sharedService.isPlaying();
                if (playing && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setCurrentPlaylist call made before the service starts.
     */
    private void savePlaylistFile() {
        Intent svc = new Intent("com.VeldeRel.Radio180580.PlaylistManager.action.SAVE", null, this, Radio180580_PlaylistManager.class);
        svc.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", playlistFileName);
        Radio180580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only does work with a bound service and a non-null playlist; callers pass the playlist
        // they just stored in the playlist field.
        AudioService svc = audioService;
        if (svc != null && newPlaylist != null) {
            Playlist serviceList = svc.getPlaylist();
            if (serviceList != null) {
                Playlist.initialize();
                // When the service's list differs from the activity's, the new list is used only
                // if it matches the service's; otherwise the service keeps its own playlist
                // untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service's index does not point at its current item, the current item
                    // is searched in the new list, first as an item and then by uri. Example: the
                    // service plays item X, which sits at index 6 of the new list, so index
                    // becomes 6.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), svc.getCurrentItem())) {
                        AudioItem item = svc.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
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
                // The new list takes the service's playback state, so the list and service agree
                // on whether it is playing.
                newPlaylist.playerState = svc.getState();
            }
            svc.setPlaylist(newPlaylist);
            svc.playerType = 3;
        }
    }

    /**
     * Connection for AudioService; on connect it stores the service, marks the binding, refreshes
     * the controls and starts the blinker when this playlist is paused.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            AudioService sharedService = audioService;
            if (sharedService != null && isPlaylistPlaying()) {
                if (sharedService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && sharedService != null) {
                Playlist svcList = sharedService.getPlaylist();
                // A non-empty matching service playlist replaces the activity's, so the activity,
                // adapter and service share one object; an empty or missing one is replaced by the
                // activity's playlist instead.
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.matches(svcList)) {
                        playlist = svcList;
                        sharedService.playerType = 3;
                        sharedService.setAutoStart(false);
                        AudioListAdapter a = (AudioListAdapter)list.getAdapter();
                        if (a != null) {
                            a.setPlaylist(svcList);
                        }
                    }
                } else {
                    sharedService.setPlaylist(playlist);
                    sharedService.playerType = 3;
                    sharedService.setAutoStart(false);
                }
                // Auto-play requests left over from onCreate are consumed here: an explicit track
                // first, otherwise track 0 for a fresh launch.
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
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the shared cache file and prefetches
     * this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchFile("Radio180580_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops cacheQueue.
            cacheBound = false;
            cacheQueue = null;
        }
    };
    private boolean cacheBound;

    /**
     * Each tick flips the time text between visible and invisible, making it blink; it is started
     * when playback pauses and stopped, with the text forced visible, on Playing, Preparing and
     * Stopped.
     */
    private BlinkTimer  progressBlinker  = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time text and, while the service is playing,
     * posts itself again one second later on the seek bar if one is cached, else on the time view.
     * onStop and updatePlaybackUi remove queued copies from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService sharedService = audioService;
            if (sharedService != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int pos = sharedService.getPosition();
                    if (pos != -1) {
                        sb.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        sb.setProgress(pos);
                        setTimeText("0:00");
                    }
                    boolean updating = sharedService.isPlaying();
                    if (updating) {
                        sb.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = sharedService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean updating = sharedService.isPlaying();
                    if (updating) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView's minus-one no-position value, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName(); // generic event name for activity type selected
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and item ids carry the track index; onContextItemSelected switches on the group.
     * Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1,     index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,        index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,        index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180580_activity_title);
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
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission; if the permission is now granted,
     * the stored request resumes with the storage permission check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType  = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the playlist's current index and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                AudioService sharedService = audioService;
                if (sharedService != null) {
                    sharedService.setPlaylist(playlist);
                    sharedService.playerType = 3;
                    Intent svc = new Intent(sharedService.getPlayAction(), null, this, sharedService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getEventName(); // generic event name for activity type selected
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                AudioService sharedService = audioService;
                if (sharedService != null) {
                    Intent svc = new Intent(sharedService.getPauseAction(), null, this, sharedService.getClass());
                    startService(svc);
                }
            } else if (viewId == R.id.stop) {
                AudioService sharedService = audioService;
                if (sharedService != null) {
                    Intent svc = new Intent(sharedService.getStopAction(), null, this, sharedService.getClass());
                    startService(svc);
                }
            } else if (viewId == R.id.prev) {
                boolean playing = isPlaylistPlaying();
                if (playing) {
                    // isPlaylistPlaying returned true, so audioService is non-null here.
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = list.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean playing = isPlaylistPlaying();
                if (playing) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = list.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // single-track repeat.
                Playlist.RepeatMode rptmode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rptmode) {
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

    /**
     * The group id picks the action and the item id is the track index from
     * onCreateItemContextMenu; an item id of minus one goes straight to the base class. Every
     * recognised group returns true even when it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menu) {
        int viewItem   = menu.getItemId();
        if (viewItem != -1) {
            int menuItem   = menu.getGroupId();
            switch (menuItem) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewItem);
                        if (item != null) {
                            boolean istream = item.type.isLiveStream();
                            // Only records the item and shows the progress dialog; the fetch
                            // itself starts in onPrepareDialog for DIALOG_PROGRESS.
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Sound actions first check WRITE_SETTINGS, then the storage permission
                        // inside setAsSoundWithPermission.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, viewItem);
                        } else {
                            requestWriteSettingsPermission(1, viewItem);
                        }
                    }
                    return true;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, viewItem);
                        } else {
                            requestWriteSettingsPermission(2, viewItem);
                        }
                    }
                    return true;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, viewItem);
                        } else {
                            requestWriteSettingsPermission(3, viewItem);
                        }
                    }
                    return true;
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(viewItem);
                            if (item != null) {
                                String desc = describeNowPlaying(item);
                                // Falls back to the app name when the built description is empty.
                                if (desc.length() == 0) {
                                    String name = AppInfo.getAppName(this, defaultTitleRes);
                                    desc = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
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
                    return true;
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewItem);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // The play and load PendingIntents get separate ids from
                            // NotificationIds.next, so their request codes differ and neither
                            // replaces the other.
                            int id = NotificationIds.next();
                            Playlist p = playlist;
                            String title = item.title;
                            Intent play = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.VeldeRel.extra.TRACK_INDEX", viewItem);
                            play.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                play.putExtra("com.VeldeRel.extra.PLAYLIST_ID", p.id);
                            }
                            play.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180580_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.VeldeRel.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that runs the playlist
                            // manager's load for playlistFileName.
                            Intent load = Radio180580_PlaylistManager.createLoadIntent(this, playlistFileName);
                            PendingIntent loader = PendingIntent.getService(this, NotificationIds.next(), load, 0);
                            play.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", loader);
                            PendingIntent autoplay = PendingIntent.getService(this, id, play, 0);
                            if (autoplay != null) {
                                AudioCacheService sharedCache = audioCacheService;
                                if (sharedCache != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the service is started with DOWNLOAD and
                                    // the same autoplay PendingIntent.
                                    sharedCache.downloadFileI(item.uri, false, true, autoplay);
                                } else {
                                    Intent svc = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svc.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                                    svc.putExtra("com.VeldeRel.extra.AUTOPLAY", true); // automatically start playback on download complete
                                    svc.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(svc);
                                }
                                getEventName(); // generic event name for activity type selected
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewItem);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent svc = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                                svc.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    return true;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(viewItem);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                case 15: // play
                    playTrack(viewItem);
                    getEventName(); // generic event name for activity type selected
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause the current track
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        // Pause acts only when the service holds this playlist and the selected
                        // row is its current track; otherwise the item is consumed with no effect.
                        boolean alreadyActive = playlist.matches(p) && playlist.isCurrentIndex(viewItem);
                        if (alreadyActive) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                            return true;
                        }
                    }
                    return true;
                case 17: // stop the current track
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean alreadyActive = playlist.matches(p) && playlist.isCurrentIndex(viewItem);
                        if (alreadyActive) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                            return true;
                        }
                    }
                    return true;
                case 18: // reset the playback position
                    // When the row is the active track the service resets the track and the stored
                    // progress is zeroed; otherwise only the cache service's progress is zeroed.
                    // The list is redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        Playlist p = audioService.getPlaylist();
                        boolean alreadyActive = playlist.matches(p) && playlist.isCurrentIndex(viewItem);
                        if (alreadyActive) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(viewItem), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(viewItem), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter a = list.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19: // delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewItem);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Deletes directly when the cache service is bound, otherwise
                                // sends a DELETE intent for the item's uri.
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent svc = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
                                startService(svc);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(menu);
    }

    /**
     * Order matters: the control stub is inflated and its buttons wired, the RecyclerView and
     * layout manager are set up before anything can call refreshPlaylistView, saved state is
     * restored, launch extras are read, and only then is the playlist loaded, built or left to a
     * load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio180580_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(-1);
            View control  = stub.inflate();
            if (control == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo     = savedInstanceState.getBoolean   ("ShowingTrackInfo");
            // Key names here must match those written in onSaveInstanceState.
            lastBadHtml          = savedInstanceState.getString    ("LastBad7Html");
            pendingItem          = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress info fetch makes the playlist load wait-free below, with a max
            // age of zero.
            if (pendingItem != null) {
                getTrackInfo     = true;
            }
            trackInfoTitle       = savedInstanceState.getString    ("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString    ("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString    ("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString    ("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString    ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString    ("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt       ("TrackInfoScrollY", 0);
            statusText           = savedInstanceState.getString    ("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating     = savedInstanceState.getBoolean   ("StartProgressWhenActionReady");
            needRefresh          = savedInstanceState.getBoolean   ("NeedRefreshAction");
            playlistExpandable   = savedInstanceState.getBoolean   ("PlaylistIsExpandable");
        }
        Intent startedIntent = getIntent();
        boolean launchedFromNotification = false;
        if (startedIntent != null) {
            autoPlayTrack    = startedIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = startedIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is wanted only on a first creation that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;
        if (!Radio180580_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio180580_track_types, R.array.Radio180580_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean wait = showingTrackInfo || getTrackInfo;
                // The max age is 0 when a track info dialog is showing or pending, otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(wait ? 0 : 24*60*60*1000);
            } else {
                // A non-expandable playlist is built here straight from the track arrays, so no
                // playlist manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio180580/radio_playlist_635337_516441_180580";
                expander = expander.addTracks(this,
                        R.array.Radio180580_track_files,
                        R.array.Radio180580_track_titles,
                        R.array.Radio180580_track_descriptions,
                        R.array.Radio180580_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so none is started; flags are recomputed only on a fresh
            // start, since saved state already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio180580_track_types, R.array.Radio180580_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Radio180580_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }
        // volume control will affect this activity, not just the audio service
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are built once per id; their contents are set in onPrepareDialog. Cancelling
     * the progress dialog cancels the running info task, clears the pending pair and removes the
     * dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =  inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return dialog;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask  = null;
                            pendingItem  = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is forced to always show with its icon when visible. The refresh item is kept only
     * when needRefresh is set, and a refresh requested before the menu existed starts here. The
     * result comes from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Nulling pendingItem also makes any late task callback fail its pendingItem == item check.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, then expands in the background. Repeat items need a
     * playlist and return true; the shuffle items break out with handled still false, so their
     * return value comes from the base class. Unhandled items also fall to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // expand in background service
                savePlaybackState();
                expandPlaylist();
                getEventName(); // generic event name for activity type selected
                getActivityTitleForAnalytics();
                handled = true;
                return handled;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                return handled;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String desc = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then appends the current item's uri when it is shareable; without a track it
                // describes the playlist's current item; an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    desc = describeNowPlaying(current);
                }
                if (desc.length() == 0) {
                    String name = AppInfo.getAppName(this, defaultTitleRes);
                    desc = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                return handled;
            }
            case R.id.stop: {
                AudioService sharedService = audioService;
                if (sharedService != null) {
                    Intent svc = new Intent(sharedService.getStopAction(), null, this, sharedService.getClass());
                    startService(svc);
                }
                handled = true;
                return handled;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position on every pause and clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For the info dialog, each of artist, album, year, shoutcast and description is shown with
     * its heading and divider only when its text is non-empty, and a missing title shows
     * track_has_no_title. For the progress dialog, this starts the info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View    v, d;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    v  = trackInfoView.findViewById(R.id.artist_heading);
                    d  = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (d != null) {
                            d.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (d != null) {
                            d.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v  = trackInfoView.findViewById(R.id.album_heading);
                    d  = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (d != null) {
                            d.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (d != null) {
                            d.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v  = trackInfoView.findViewById(R.id.year_heading);
                    d  = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (d != null) {
                            d.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (d != null) {
                            d.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v  = trackInfoView.findViewById(R.id.shoutcast_heading);
                    d  = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (d != null) {
                            d.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (d != null) {
                            d.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v  = trackInfoView.findViewById(R.id.description_heading);
                    d  = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (d != null) {
                            d.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the dialog's layout, restoring
                                // the position saved by onSaveInstanceState.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (d != null) {
                            d.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams known to fail are shown at once with empty info; others start a
                    // LiveStreamInfoTask whose result goes to showTrackInfo only if pendingItem is
                    // still this item.
                    if (item.type.isLiveStream()) {
                        boolean isNew = isNewHtml(item.uri);
                        if (!isNew) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            pendingItem = item;
                            LiveStreamInfoTask.DownloadListener listener = new LiveStreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(String html, int code) {
                                    // Error codes -1 and -3 record the returned html in
                                    // lastBadHtml.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                                @Override
                                public void onDownloaded(StreamInfo info) {
                                    if (pendingItem == item) {
                                        if (info == null) {
                                            // A null result marks the stream's uri as bad, so the
                                            // next request skips the fetch.
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    }
                                }
                            };
                            LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null info gives a null title, so the dialog falls back to the
                                // item's own title, and empty album, artist and year.
                                final String title = info != null ? info.title : null, album = info != null ? info.album : "",
                                        artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                                if (pendingItem == item) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                                trackInfoTitle       = (title != null && title.length() > 0) ? title : item.title;
                                                trackInfoAlbum       = album;
                                                trackInfoArtist      = artist;
                                                trackInfoYear        = year;
                                                trackInfoShoutcast   = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY     = 0;
                                                showingTrackInfo     = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "F" and uri "a.mp3" open "F/a.mp3". A missing asset clears the
                        // pending pair and closes the progress dialog.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch; the dialog is removed through a post
                    // so removal runs after the current showDialog call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 are the pendingType values; a grant sets the sound for pendingIndex.
     * The pending pair is cleared afterwards whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType  = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and follows the stored status: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio180580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved so a recreated activity knows a fetch was in progress. The scroll
     * position is read from the live dialog only while it is showing; otherwise the last stored
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString   ("LastBad7Html", lastBadHtml);
        outState.putBoolean  ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt   ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString   ("TrackInfoTitle", trackInfoTitle);
        outState.putString   ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString   ("TrackInfoArtist", trackInfoArtist);
        outState.putString   ("TrackInfoYear", trackInfoYear);
        outState.putString   ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString   ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean  ("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean  ("NeedRefreshAction", needRefresh);
        outState.putBoolean  ("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless bound or binding, binds the cache service and keeps bindService's
     * result as cacheBound, then registers the three receivers. updatePlaybackUi does nothing
     * until audioService is set and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);

        // Bind to service ...
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Register for broadcasts from the audio service ...
            IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.VeldeRel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register for broadcasts from the ringtone service ...
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register for broadcasts from the playlist manager ...
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VeldeRel.Radio180580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters every receiver, removes queued progress
     * updates from both views and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio180580_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancel the queue updater if running ...
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening for service updates ...
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound   = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Discard activity view references ...
        trackTitleView  = null;
        seekBar         = null;
        // Stop anything else that might perform heavy work or touch the UI ...
        stopRefreshAnimation();
    }

    /**
     * An accent of minus one leaves the control bar background as it is; the text color is applied
     * either way, and minus one there means the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives AudioService broadcasts and ignores every one while the service does not hold this
     * activity's playlist. State changes update the buttons, blinker, seek bar and title and then
     * redraw the list; position changes update the time; text changes update the title; errors
     * show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore messages from other services!
            boolean playing = isPlaylistPlaying();
            if (!playing) {
                return;
            }
            if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.VeldeRel.extra.STATE");
                int  sourceCode = intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
                // valueOf needs the state name sent by the service to match a PlaybackState
                // constant.
                AudioService.PlaybackState state  = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        updatePlaybackUi(); // updates text and play button
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        // Do not clear the timecode because the user may want to know where the track was paused
                        break;
                    case Preparing:
                        AudioService svc = audioService;
                        if (svc != null) {
                            setTrackTitle(svc.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here; elsewhere it is used only if
                        // already cached.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title when stopping unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter a = list.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String desc = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; new text arriving while stopped is
                // blanked when the title shows real text.
                if (desc == null || desc.length() == 0) {
                    desc = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            boolean ok = statusText != null && !statusText.equals(getString(R.string.no_track));
                            if (ok) {
                                desc = "";
                            }
                        }
                    }
                }
                setTrackTitle(desc);
            } else if ("com.VeldeRel.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives playlist manager broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, reset repeat to OFF, reapply the stored shuffle mode, sync the service and rebuild
     * the list; NOT_LOADED starts an expansion; ERROR stops the refresh animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the audio service only if it has none or is playing this one
                boolean ok = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio180580_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved again through the manager.
                    savePlaylistFile();
                    if (ok) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    AudioService sharedService = audioService;
                    if (sharedService != null && isPlaylistPlaying()) {
                        if (sharedService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.VeldeRel.Radio180580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the audio service only if it has none or is playing this one
                boolean ok = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio180580_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (ok) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.VeldeRel.Radio180580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // nothing to do
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service. Downloaded
     * entries have their overwrite flag kept only while caching is available and the cached file
     * exists; DOWNLOADED entries get the flag when the file exists and fall back to NONE when not.
     * Queued entries are downloaded when prefetch is allowed, and the service's current item gets
     * its live state. The activity field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio180580 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[]  args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wantCaching  = NetworkPolicy.isStorageAvailable();
                boolean wantPrefetch = NetworkPolicy.isDownloadAllowed();
                AudioService sharedService = activity.audioService;
                if (sharedService != null) {
                    boolean activePlaylist = activity.playlist.matches(sharedService.getPlaylist());
                    // When the service is not holding this playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem current = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int     count     = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item so onStop's cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean match = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(item.uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(item.uri);
                                if (cached.overwrite) {
                                    boolean validUrl = wantCaching && activity.audioCacheService != null
                                            && cached.fileName != null && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cached.fileName)).exists();
                                    if (!validUrl) {
                                        activity.audioCacheService.setItemOverwrite(item.uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validUrl = wantCaching && activity.audioCacheService != null
                                            && cached.fileName != null && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cached.fileName)).exists();
                                    if (validUrl) {
                                        activity.audioCacheService.setItemOverwrite(item.uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                if (wantPrefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Entries marked as playing or streaming that are not the
                                    // service's current item of this playlist are moved to
                                    // STOPPED.
                                    if (!activePlaylist || !match) {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (activePlaylist && match) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused leaves the current item's cache
                                    // state unchanged.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(item.uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; no play states are
                    // changed.
                    int     count = activity.playlist.size();
                    for (int i    = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            if (activity.audioCacheService.isDownloaded(item.uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(item.uri);
                                if (cached.overwrite) {
                                    boolean validUrl = wantCaching && activity.audioCacheService != null
                                            && cached.fileName != null && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cached.fileName)).exists();
                                    if (!validUrl) {
                                        activity.audioCacheService.setItemOverwrite(item.uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validUrl = wantCaching && activity.audioCacheService != null
                                            && cached.fileName != null && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cached.fileName)).exists();
                                    if (validUrl) {
                                        activity.audioCacheService.setItemOverwrite(item.uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any cache entry was changed, so onPostExecute redraws the list only
            // when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object  result) {
            // A cancelled task skips the redraw, since onStop may already have released the
            // activity's views.
            if (!isCancelled()) {
                Boolean changed = (Boolean)result;
                if (changed && activity.list != null) {
                    RecyclerView.Adapter a = activity.list.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

/*
 * Plays a radio playlist in an activity that drives a bound AudioService and mirrors its state in
 * a track list and a small control bar. The playlist is built from resource arrays in onCreate or,
 * when those arrays call for expansion, loaded, expanded and saved through the playlist manager
 * service, whose broadcasts hand the finished list back through PlaylistManagerReceiver. onStart
 * binds to AudioService and registers three local receivers, and onStop undoes both, so the
 * service reference, the playlist and the UI stay in step only between those calls. Context-menu
 * and option actions send intents to AudioService, AudioCacheService or SetRingtoneService, run a
 * permission chain for ringtone-style sounds, and fetch track details in background tasks shown
 * through managed dialogs. Shuffle and repeat choices and the list's scroll position are kept in
 * shared preferences.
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
 * Activity that plays audio items from the Radio180583 playlist.
 */

public class Radio180583 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
	/**
	 * One helper shared by every instance; it is consulted only by isParentReachable, with the
	 * theme key "material".
	 */
	private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();

	/**
	 * -1 marks the name resource as not yet looked up; onCreate resolves it once per instance, and
	 * the share actions use it for the fallback text that names the app.
	 */
	int appNameResId = -1;

	/**
	 * Together with pendingTrackIndex, remembers which sound type (one of the AUDIO_REQUEST_*
	 * codes) and which list position an unfinished permission chain is for, since the chain
	 * crosses a confirm dialog, the system settings screen and the permission callback. -1 in both
	 * means nothing is pending; deny, cancel and a completed result each reset them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	/**
	 * A single Toast reused by showToast, so rapid shuffle or repeat taps replace the shown
	 * message instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting colour for icons and text in the control bar until applyToolbarColors, first called
	 * at the end of onCreate, replaces it with the toolbar theme's text colour or the swatch
	 * colour.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	private TextView trackTitleView;
	/**
	 * serviceBinding is true from bindService until onStop, serviceBound from onServiceConnected
	 * until disconnect or onStop. onStart binds only when both are false, so a second start while
	 * a bind is in flight does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Feature switches read when the context menu is built and again when an entry is chosen. With
	 * these three false, no ringtone, notification or alarm entries are offered; sharing is on for
	 * both the context menu and the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Last text put into the track title; it survives recreation through the saved state and is
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Flipped on each blinker tick so the current-time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posting to it moves dialog and toast work
	 * from task callbacks back to the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * List position requested by the launching intent's "AutoPlayTrack" extra, -1 for none. It is
	 * consumed once, by whichever of updateAdapter or onServiceConnected first sees both a
	 * playlist and a bound service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ActiveTask cacheObserver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled from the
	 * trackInfo* fields in onPrepareDialog. Those fields are written to the saved state, so the
	 * dialog can be shown again with the same text after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog is up. It is saved as a
	 * Parcelable, and a restored non-null value makes onCreate load an expandable playlist with a
	 * zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isHtmlChanged: when they are equal the stream fetch is
	 * skipped and empty stream info is shown. A failed fetch stores its error text here and a
	 * successful one clears it. Declared volatile so a write from one thread is seen by reads on
	 * another.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Whether the resource arrays need the playlist manager to expand them; decides whether
	 * onCreate loads through the manager, and whether onRestart and onStop reload or save the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	/**
	 * True only on a fresh launch that did not come from a notification; it lets the first ready
	 * moment start track 0 when no specific track was requested.
	 */
	private boolean autoStartPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist the list shows. It may be replaced by the service's own instance when the two
	 * match, or by the manager's playlist after a load or expansion, so code holding the old
	 * instance can fall out of step.
	 */
	private Playlist playlist;

	/**
	 * Refresh action item, held only while needRefreshAction keeps it in the menu; showRefreshMenu
	 * expands it to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshMenu runs before the menu exists, so onCreateOptionsMenu can start the
	 * progress view once the item is there; cleared by hideRefreshMenu.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private static boolean enabled = true;

	boolean showingTrackInfo;

	/**
	 * Negative positions (no valid adapter position) are ignored; otherwise the tapped row is made
	 * current and sent to the service by playTrack.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		analyticsEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added entry carries the list position as its item id and the action as its group id,
	 * which is how onContextItemSelected knows both. An invalid position adds nothing; the
	 * ringtone entry also requires a device with telephony, matching the check in setRingtone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio180583_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The item id carries the list position set in onCreateItemContextMenu and the group id
	 * selects the action; for example, choosing Share on row 5 arrives as group 4 and id 5. An id
	 * of -1 means the entry did not come from that menu, so the base class handles it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		boolean result = true;
		switch (menuGroup) {
			// Only records the item and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog, which runs each time that dialog is shown.
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuId);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			// Ringtone, notification and alarm share one chain: if system settings can already be
			// written, go straight to the storage permission step, otherwise first send the user
			// to the write-settings screen and continue from onActivityResult. The request code
			// and position are carried through both steps.
			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(AUDIO_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, menuId);
					} else {
						requestWriteSettings(AUDIO_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, menuId);
					}
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(AUDIO_REQUEST_SOUND_PERMISSION, menuId);
					} else {
						requestWriteSettings(AUDIO_REQUEST_SOUND_PERMISSION, menuId);
					}
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(AUDIO_REQUEST_ALARM_SOUND_PERMISSION, menuId);
					} else {
						requestWriteSettings(AUDIO_REQUEST_ALARM_SOUND_PERMISSION, menuId);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				// Shares describeTrack's text for the chosen row as plain text; a missing playlist
				// or item shows an error toast and no share activity is started.
				Intent shareIntent = null;
				if (shareEnabled) {
					String trackInfo = "";
					if (playlist != null) {
						AudioItem track = playlist.getItem(menuId);
						if (track != null) {
							trackInfo = describeTrack(track);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AppInfo.getAppName(Radio180583.this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(Radio180583.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio180583.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Pause, stop and reset act only when the service is playing this same playlist and
			// the chosen row is its current index; for other rows pause and stop do nothing.
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean playingCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId);
					if (playingCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Radio180583.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					boolean playingCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId);
					if (playingCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Radio180583.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_TRACK: {
				playTrack(menuId);
				analyticsEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			// Clears the saved progress for the row. The current track is also reset in the
			// service; another row only has its cached progress cleared, which needs the cache
			// service to be bound. The list is redrawn only when something changed.
			case MENU_GROUP_RESET: {
				boolean needsRefresh = false;
				if (audioService != null && playlist != null) {
					boolean playingCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId);
					if (playingCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetTrack();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(menuId), 0);
						}
						needsRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(menuId), 0);
						needsRefresh = true;
					}

					if (needsRefresh) {
						RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Downloads only downloadable, non-live items. The bound cache service is called
			// directly; without it a DOWNLOAD intent with autoplay off asks AudioCacheService to
			// start and do the work.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
							intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it this choice has no effect.
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			// Like download, falls back to a DELETE intent to AudioCacheService when the cache
			// service is not bound.
			case MENU_GROUP_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Downloads the item and plays it when done. A PendingIntent that starts AudioService
			// on this row, carrying playlist id, manager prefix, title and a nested playlist-load
			// PendingIntent, is handed to the cache service as the autoplay action.
			case MENU_GROUP_PLAY_DOWNLOADED: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code because extras are not part
						// of PendingIntent matching; with flags 0, reusing a code could return an
						// earlier intent that names a different track.
						int intentId = NotificationIds.next();

						Playlist currentPlaylist = playlist;
						String trackTitle = track.title;
						Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, Radio180583.this, AudioService.class);
						playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", menuId);
						playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180583_PlaylistManager.getPackagePrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.VeldeRel.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio180583_PlaylistManager.createLoadIntent(Radio180583.this, "Radio180583_playlist.json");
						// Nested PendingIntent that asks the playlist manager to load the saved
						// JSON playlist, for whoever fires playIntent.
						PendingIntent pendingLoadIntent = PendingIntent.getService(Radio180583.this, NotificationIds.next(), loadIntent, 0);
						playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingIntent = PendingIntent.getService(Radio180583.this, intentId, playIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFileI(track.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
								intent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
								intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							analyticsEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Radio180583.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case AUDIO_REQUEST_WRITE_SETTINGS: {
				// handle result of permission to write settings:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// permission denied
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
				startService(intent);
				analyticsEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, showing a toast for the new one.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
			// counts as OFF, so a tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio180583_activity_title);

		// Fills the control-bar stub with the radio controls. Passing -1 (View.NO_ID) keeps the
		// inflated layout's own id; if inflation yields nothing the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached; updateControls repeats the lookup if they are
		// still null.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;

		// Restores the track-info dialog text, the title text and the refresh-menu flags. A saved
		// pending item means a fetch was under way, which affects the load age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-start is armed only for a fresh launch: a restored activity, or one opened from a
		// notification, keeps whatever the service is doing.
		autoStartPending = savedInstanceState == null && ! fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON with a
		// max age of 0 if track info is shown or pending, otherwise 86,400,000 ms (one day). A
		// plain playlist is built here from the four resource arrays and shown at once.
		if (! Radio180583_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio180583_track_types, R.array.Radio180583_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio180583/radio_playlist_635337_516441_180583";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio180583_track_files,
						R.array.Radio180583_track_titles,
						R.array.Radio180583_track_descriptions,
						R.array.Radio180583_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		} else {
			// The manager is already busy: flags are recomputed only on a fresh start, and the
			// refresh progress is shown again if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio180583_track_types, R.array.Radio180583_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio180583_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's text colour.
		applyToolbarColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			}
			case AUDIO_DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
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
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			// Saves the list position, then asks the manager to expand the playlist again; the new
			// list arrives through PLAYLIST_EXPANDED.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				analyticsEventPrefix();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Prefers what the service is playing: its now-playing text, unless it is the no_track
			// text, plus a shareable URI. For text "Song" and URI u this gives
			// listening_to("Song") followed by " u". Without a service track the local current
			// item is described; if the text is still empty, the app name is used.
			case R.id.share: {
				String trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = describeTrack(playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(Radio180583.this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);

				result = true;
				break;
			}
		}

		if (! result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == AUDIO_DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Posted so the saved scroll offset is applied after the dialog content
						// has been laid out with the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == AUDIO_DIALOG_TRACK_INFO_PROGRESS) {
			if (pendingTrackInfoItem != null) {
				final AudioItem currentItem = pendingTrackInfoItem;
				if (currentItem.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml is not fetched again; it gets empty
					// stream info straight away.
					boolean htmlChanged = isHtmlChanged(currentItem.uri);
					if (htmlChanged) {
						pendingTrackInfoItem = currentItem;
						LiveStreamInfoTask.DownloadListener listener = new LiveStreamInfoTask.DownloadListener() {
							@Override
							public void onDownloaded(StreamInfo streamInfo) {
								lastBadHtml = null;
								showTrackInfo(currentItem, streamInfo != null ? streamInfo : StreamInfo.empty());
							}

							@Override
							public void onError(String why, int code) {
								// Clears the pending item only if no newer request has replaced
								// it.
								if (currentItem == pendingTrackInfoItem) {
									pendingTrackInfoItem = null;
								}
								trackInfoTask = null;
								removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
								Toast.makeText(Radio180583.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
								lastBadHtml = why;
							}
						};
						LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{currentItem.uri});
					} else {
						showTrackInfo(currentItem, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = currentItem;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							if (metadata == null) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
								Toast.makeText(Radio180583.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
								return;
							}
							// The file's tags fill artist, album and year, as in Radio180583$16.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
							// Null stream info sets the title and description from the item and
							// empties the other sections before the tag values are applied.
							applyTrackInfo(currentItem, null);
							trackInfoArtist = metadata.artist;
							trackInfoAlbum = metadata.album;
							trackInfoYear = metadata.year;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(AUDIO_DIALOG_TRACK_INFO);
						}

						// Errors are posted to the handler so the dialog and toast are handled on
						// its thread.
						public void onTaskError(Exception e, String mediaUri) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Radio180583.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// Asset paths are relative to the playlist's folder: folder "a/b" and
							// uri "x.mp3" open "a/b/x.mp3"; an empty or null folder leaves the uri
							// as is.
							String fileUri = currentItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileUri = folder + "/" + fileUri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
						} catch (IOException e) {
							// A missing asset ends the request the same way as a failed fetch.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Radio180583.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
									}
								});
							}

						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{currentItem.uri});
					}
				}
			} else {
				// With no pending item the dialog is closed and a toast shown, both posted so they
				// run after onPrepareDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Radio180583.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch (requestCode){
			case AUDIO_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case AUDIO_REQUEST_SOUND_PERMISSION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case AUDIO_REQUEST_ALARM_SOUND_PERMISSION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from stopped, an expandable playlist is expanded again if the manager last
		// reported EXPANDED, or reloaded with a one-day max age if it reported SAVED; other
		// statuses leave it alone.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus state = Radio180583_PlaylistManager.loadStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks that this stop is for a configuration change; onPause clears the flag again.
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the key is not written and a restore falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Starts the binding and registers the three local receivers, each only when not already
		// registered, matching the teardown in onStop. BIND_AUTO_CREATE creates the service if it
		// is not running. The closing refresh has effect only while audioService still refers to a
		// service.
		super.onStart();
		playerType = PodcastPreferences.getPlaybackSource(this);
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent musicIntent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
			musicIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
			bindService(musicIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.VeldeRel.Radio180583.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is busy saving or
		// expanding, cancels the cache sync, unbinds, unregisters the receivers and removes the
		// progress updates from both views where they may be posted.
		super.onStop();

		if (playlistExpandable) {
			if (! Radio180583_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Dropping the cached views makes them be found again; a null trackTitleView also lets
		// refreshPlaybackUi rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no primary colour; then only the text colours are applied.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String describeTrack(AudioItem track) {
		// Builds "title (artist, album, year)" with only the parts present, then appends a
		// shareable URI, and wraps the text in the listening_to string. For title "Song", artist
		// "A", no album and year "1999" the inner text is "Song (A, 1999)". Without a title the
		// URI alone is used; a null track gives the string around empty text.
		String result = "";

		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasInfo = hasArtist || hasAlbum || hasYear;

				if (hasInfo) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += (", " + album);
						}
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				result = title;

				if (track.hasShareableUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += track.uri;
				}
			} else {
				String fileName = track.uri;
				if (fileName != null && fileName.length() > 0) {
					result = track.uri;
				}
			}
		}

		result = getString(R.string.listening_to, result);

		return result;
	}

	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// Storage permission step. The code and position are stored first because the answer comes
		// later, in onRequestPermissionsResult. When a rationale is due, a confirm dialog asks
		// first and its OK requests with the stored code, while cancel clears it. If permission is
		// already held, the sound is set at once and the pending values cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio180583.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
										// fall through
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case AUDIO_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
					setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				}
				case AUDIO_REQUEST_SOUND_PERMISSION: {
					setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;
				}
				case AUDIO_REQUEST_ALARM_SOUND_PERMISSION: {
					setRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(int requestCode, int trackIndex) {
		// Sends the user to the system write-settings screen for this package; the return lands in
		// onActivityResult with AUDIO_REQUEST_WRITE_SETTINGS, where the stored code and position
		// continue the chain.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.VeldeRel"));
								startActivityForResult(intent, AUDIO_REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager to load the saved JSON playlist no older than maxAge
		// milliseconds; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to
		// PlaylistManagerReceiver, and the latter starts an expansion.
		Intent intent = new Intent("com.VeldeRel.Radio180583.PlaylistManager.action.LOAD", null, this, Radio180583_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180583_playlist.json");
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(AudioItem item, StreamInfo info) {
		// Clears the request state at once, then posts the dialog swap, so it works when called
		// from a task callback.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			final AudioItem finalItem = item;
			final StreamInfo streamInfo = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
					applyTrackInfo(finalItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DIALOG_TRACK_INFO);
					isHtmlChanged(finalItem.uri);
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
		// Fills the dialog fields. Real stream info adds the current song under the item title
		// after a blank line and builds a five-line status block; empty or null info keeps the
		// item title and an empty block. Artist, album and year are cleared here and the item's
		// description is used.
		String trackInfoString;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (item.title + eol + eol + streamInfo.getSongTitle()) : item.title;
			trackInfoString = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoString = "";
		}
		trackInfoShoutcast = trackInfoString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applied to the local playlist and the service's playlist, which may be the same object,
		// and stored under PLAYLIST_MODE, where getPlaylistMode reads it back; commit writes
		// synchronously.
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
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the local playlist directly; the choice
		// is stored under REPEAT_MODE in the same preferences file.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updateControls(boolean playing) {
		// Play and pause swap visibility. Playing counts only when the service is on this
		// playlist, so playback of a different playlist shows the play button here.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isHtmlChanged(String html) {
		// True for a non-null string that differs from lastBadHtml; null gives false. With
		// lastBadHtml null, any non-null URI gives true.
		return (html != null  && !html.equals(lastBadHtml));
	}

	private void applyToolbarColors(int color) {
		// -1 takes the text colour from the toolbar theme when that attribute is set, otherwise
		// keeps the current textColor; any other value is used as is. The result tints the play,
		// pause and stop icons and colours the title and time text.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = color;
			}
		} else {
			textColor = color;
		}

		accentColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}

		ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
		if (stopButtonView != null) {
			stopButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks in turn that external storage is mounted, that there is a playlist and a valid
		// item, that it is not a live stream and, for a ringtone, that the device has telephony;
		// each failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist
		// folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = Radio180583.this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = Radio180583.this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(Radio180583.this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Radio180583.this, SetRingtoneService.class);
					intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Radio180583.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio180583.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = Radio180583.this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(Radio180583.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int trackIndex) {
		// Makes the row current locally, then has the bound service play it from this playlist.
		// The item is taken from the adapter, so an index the adapter cannot resolve or a missing
		// service starts nothing. Clearing trackTitleView lets refreshPlaybackUi set the new
		// title.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter itemAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = itemAdapter != null ? (AudioItem)itemAdapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// first, start main service:
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;
			// If the binding has not completed, binding with the same intent lets
			// onServiceConnected refresh the UI later; otherwise it is refreshed now.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// Records the text in statusText even when no title view exists yet, so it is saved and
		// can be restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Maps the three RINGTONE_TYPE_* values to their display names for messages; any other
		// value throws IllegalArgumentException.
		int nameResId = -1;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE: {
				nameResId = R.string.ringtone;
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION_SOUND: {
				nameResId = R.string.notification_sound;
				break;
			}
			case RINGTONE_TYPE_ALARM_SOUND: {
				nameResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(nameResId);
	}

	private static String analyticsEventPrefix() {
		// Returns "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Publishes a fresh playlist configuration (folder, automatic expand mode, saved shuffle
		// mode, repeat off, owner class) to the manager, then asks it to expand the four resource
		// arrays and save the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED,
		// which collapses the refresh progress shown here.
		Intent intent = new Intent("com.VeldeRel.Radio180583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180583_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio180583/radio_playlist_635337_516441_180583";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio180583_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180583_track_files);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180583_track_titles);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180583_track_descriptions);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180583_track_types);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180583_playlist.json");
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshMenu();
	}

	private void updateAdapter() {
		// Creates the adapter once and later only swaps its playlist, then scrolls to the stored
		// list position. Auto-play follows: a requested track wins over auto-start, and either
		// plays only when the service is stopped, or paused on another playlist. Paused on this
		// same playlist, nothing starts but the flags are still cleared. Without a service the
		// flags stay for onServiceConnected.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180583));
		} else {
			AudioListAdapter itemAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (itemAdapter != null) {
				itemAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean matchedPlaylist;
			if (autoPlayTrack >= 0) {
				matchedPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				matchedPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A saved name wins; valueOf throws IllegalArgumentException if the stored text is not a
		// ShuffleMode name. Without one, the local playlist's mode, then the service's, then
		// SEQUENTIAL is used.
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, with -1 (none fully visible) stored as 0, and, when
		// there is a playlist, its player state and current index, in this activity's private
		// preferences.
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a service whose playlist matches the local one; many UI updates and every
		// AudioServiceReceiver broadcast are gated on it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API level M (23) writing system settings needs no runtime grant, so the result is
		// true.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony() {
		// Counts the device as a phone unless its phone type is NONE; a missing TelephonyManager
		// also counts as a phone.
		boolean result = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	private void showRefreshMenu() {
		// Expands the refresh item's action view when it exists; otherwise notes that the progress
		// should start once onCreateOptionsMenu creates the item.
		boolean startProgress = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}

		startProgressWhenReady = startProgress;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Updates the title (only when the title view was dropped), the time text and the
		// play/pause buttons when the service is on this playlist. A position of -1 shows "0:00".
		// While playing, the progress loop is restarted after removing any pending run, so only
		// one chain of updates exists.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String currentTime = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(currentTime);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				String durationString = "0:00";

				setCurrentTimeText(durationString);
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static current slot, so that slot is set before
		// the SAVE request.
		Intent intent = new Intent("com.VeldeRel.Radio180583.PlaylistManager.action.SAVE", null, this, Radio180583_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180583_playlist.json");
		Radio180583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				// When the service holds a different playlist object, its current track is carried
				// over only if that playlist matches the new one. The service's index is kept if
				// it still points at the playing item; otherwise the item is searched in the new
				// list, by item and then by URI. For example, index -1 with the playing item at
				// position 5 of the new list makes 5 current.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new playlist before handing it
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Leaves the time view visible so a stop during an invisible phase does not hide it.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Tick action for the paused-state blink; each run inverts the time view's visibility.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling position update every 1000 ms while the service is playing, posted on the
	 * seek bar when it exists and otherwise on the time view. It stops rescheduling as soon as
	 * playback stops, and onStop removes it from both views. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the binder's serviceRef; the connection counts as bound
			// even if that yields null.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			// A paused playback of this playlist found on connect starts the time blink at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist == null || audioService == null) {
				return;
			}

			// An empty or missing service playlist gets this one. A matching service playlist
			// replaces the local one, so the activity and the service share one instance and its
			// current index and modes; a non-matching one is left alone.
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean loadPlaylist = servicePlaylist == null || servicePlaylist.size() == 0;
			if (loadPlaylist) {
				// queue list
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			} else {
				if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					AudioListAdapter itemAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if (itemAdapter != null) {
						itemAdapter.setPlaylist(servicePlaylist);
					}
				}
			}

			// Same auto-play rule as updateAdapter, evaluated against the playlist the service
			// held before this method changed it.
			boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist));
			if (autoPlayTrack >= 0) {
				if (canStart) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				if (canStart) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// Selects the shared cache data file and preloads this playlist's own cache file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetchFile("Radio180583_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Receives AudioService's local broadcasts between onStart and onStop; each broadcast is
	 * ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.VeldeRel.extra.STATE");
				intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title, the pause button and a zeroed position;
					// Paused starts the time blink; Playing refreshes the whole bar; Stopped
					// zeroes the position and blanks the title unless it already reads no_track.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Paused: {
						updateControls(false);
						startTimeBlink();
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updateControls(true);
						stopTimeBlink();
						break;
					}
					case Stopped: {
						resetPosition();
						updateControls(false);
						stopTimeBlink();

						String trackTitle = statusText;
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// Redrawn after every state change so the rows can reflect the new state.
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			} else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The extra is a position in milliseconds, formatted by TimeFormatter.
					int mseconds = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(mseconds);
					setCurrentTimeText(TimeFormatter.format(mseconds));
				} else {
					int mseconds = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(mseconds));
				}
			} else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text is blanked
				// unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String trackTitle = statusText;
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.VeldeRel.broadcast.TRACK_CHANGED".equals(action) && "com.VeldeRel.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here; its message replaces the title.
				String errorString = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	/**
	 * Takes results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist
	 * with repeat off and the saved shuffle mode, sync it to the service and rebind the adapter;
	 * LOADED also saves it back and refreshes the control bar. NOT_LOADED starts an expansion, and
	 * of the errors only ERROR_EXPANDING collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateServicePlaylist = false;
			if ("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tests whether the service had no
				// playlist or one matching the previous local list.
				updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist t = Radio180583_PlaylistManager.getCurrentPlaylist();
				if (t != null) {
					playlist = t;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist t = Radio180583_PlaylistManager.getCurrentPlaylist();
				if (t != null) {
					playlist = t;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
			} else if (!"com.VeldeRel.Radio180583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.VeldeRel.Radio180583.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: // fall through
						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshMenu();
							break;
						}

						default: {
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing
			} else if ("com.VeldeRel.SetRingtoneService.ERROR".equals(action)) {
				// nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and the player off the UI thread, and
	 * returns true when any entry changed so onPostExecute redraws the list. The loops stop early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio180583 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean syncResult = (Boolean)result;

			// A cancelled task or a false result leaves the list as it is.
			if (!isCancelled() && syncResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();
					if (itemAdapter != null) {
						itemAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkPolicy.isStorageAvailable();
				boolean autoDownloadEnabled = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playerReady = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem item = playerReady ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// For each row: an overwrite flag is dropped when its cached file is missing;
					// a DOWNLOADED entry is flagged for overwrite if its file exists, else reset
					// to NONE; QUEUED entries are downloaded when auto-download is allowed;
					// PLAYING or STREAMING entries that are not the current item become STOPPED.
					// The current item then gets PLAYING, STREAMING or PAUSED from the service.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean currentItem = listItem.isSameAs(item);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.overwrite) {
									boolean okay = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!okay) {
										activity.audioCacheService.setItemOverwrite(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean overwrite = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
									if (overwrite) {
										activity.audioCacheService.setItemOverwrite(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService.download(listItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playerReady || !currentItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							if (!playerReady || !currentItem) {
								continue;
							}

							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run; entries with a valid overwrite
					// flag or any other state are skipped without counting as a change.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.overwrite) {
									boolean okay = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!okay) {
										activity.audioCacheService.setItemOverwrite(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean overwrite = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
									if (overwrite) {
										activity.audioCacheService.setItemOverwrite(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(result);
		}

	}

	/**
	 * Dialog ids for showDialog; they select the branch in onCreateDialog and onPrepareDialog.
	 */
	private static final int AUDIO_DIALOG_TRACK_INFO = 2;
	private static final int AUDIO_DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Sound types sent to SetRingtoneService and named by ringtoneTypeName.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	/**
	 * Codes 1 to 3 name the sound type through the whole permission chain; 50 is used only for the
	 * activity result of the write-settings screen.
	 */
	private static final int AUDIO_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
	private static final int AUDIO_REQUEST_SOUND_PERMISSION = 2;
	private static final int AUDIO_REQUEST_ALARM_SOUND_PERMISSION = 3;
	private static final int AUDIO_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids; the entry's item id carries the list position. PLAY and PLAY_TRACK
	 * are handled alike.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_DOWNLOADED = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
}

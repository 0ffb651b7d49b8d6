/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and a bound AudioCacheService. onCreate builds the playlist
 * straight from resource arrays or asks Radio180601_PlaylistManager to load or expand it. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them. The playlist-manager receiver swaps in each newly built playlist and hands it
 * to the service; the audio-service receiver updates title, seek bar, elapsed time and buttons
 * only while the service plays the shown playlist. Context and options menus handle track-info
 * dialogs, sharing, ringtone setting behind permissions, cache actions and repeat/shuffle modes,
 * which are persisted in shared preferences.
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
 * Acts as the click listener for the play, pause and stop buttons, and is passed to
 * AudioListAdapter as both its track-click and item-context listener in refreshPlaylistList. Row
 * taps therefore arrive in onTrackClick, and long presses arrive in onCreateItemContextMenu.
 */
public class Radio180601 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener {
	private static boolean initialized = true;
	/**
	 * Shared by all instances and used only by isParentReachable, which asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	
	/**
	 * Dialog ids for the managed showDialog/removeDialog API. onCreateDialog builds each dialog,
	 * and onPrepareDialog fills the info dialog or, for the progress dialog, starts the background
	 * fetch.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Item whose info is being fetched. It is non-null only while a fetch is pending, is cleared
	 * once results or a cancel arrive, and is saved in instance state so a recreated activity
	 * knows a fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task of whichever kind (live stream, asset or remote). It is cancelled when the
	 * progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * The track* strings are what onPrepareDialog writes into the info dialog. A null or empty
	 * value hides that section's heading, divider line and text, and all six are carried across
	 * recreation through instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll offset of the info dialog's description. It is reset to 0 for each new
	 * result, read from the scroll view in onSaveInstanceState, and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Address of the last live stream whose info query gave nothing usable. It is volatile because
	 * the task listeners write it. differsFromLastBadHtml compares against it, so a second request
	 * for that stream skips the network and shows the title only.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment results are shown until the info dialog is confirmed or cancelled.
	 * onPrepareDialog fills the dialog only while it is true, and onCreate passes a max age of 0
	 * to the playlist load when it was restored as true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Starts at -1 and is replaced in onCreate by AppInfo.getAppNameResId. The stored value is
	 * then passed to AppInfo.getAppName whenever share text falls back to the app name.
	 */
	int defaultColor = -1;
	
	/**
	 * Result of Playlist.isExpandable for this activity's track arrays. When true, the playlist
	 * comes from the manager service, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once the service and playlist are both ready. It is set only on a
	 * fresh launch that did not come from a notification, and is cleared by the first of the
	 * service connection or refreshPlaylistList to act on it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	
	/**
	 * needRefresh decides whether the options menu keeps the refresh item. showRefreshProgress
	 * records an animation request made before that menu item existed, and refreshMenuItem is the
	 * item the animation expands and collapses.
	 */
	private boolean needRefresh;
	private boolean showRefreshProgress;
	private MenuItem refreshMenuItem;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. When set, it
	 * takes precedence over pendingAutoPlay and is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;
	
	// We can disable certain features, like ringtones.
	private boolean ringtoneAllowed = false;
	/**
	 * Like ringtoneAllowed, these flags are only read in this class. With these values the context
	 * menu offers track info and share but no ringtone, notification or alarm entries, and groups
	 * 1 to 3 in onContextItemSelected break without acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	
	/**
	 * Starts at a fixed color value that applyThemeColor replaces. themeAccentColor starts at the
	 * same value and is recomputed alongside it.
	 */
	private int themeColor = -536870913;
	/**
	 * Last real toolbar color from onToolbarSwatchReady, which is used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;
	private int themeAccentColor = -536870913;
	
	/**
	 * permissionRequestCode holds the sound-type number 1 (ringtone), 2 (notification) or 3
	 * (alarm), which also serves as the runtime permission request code. permissionRequestType
	 * holds the playlist item index. Both are -1 when no request is pending and are read back
	 * after the settings screen or permission dialog returns.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	
	/**
	 * audioService is set by the connection callback and dropped in onDestroy.
	 * serviceStartRequested is set as soon as bindService is called, so onStart does not bind
	 * twice before the connection arrives, and onStop unbinds when either flag is set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	
	/**
	 * Cache-service counterparts of the audio-service fields. cacheSession is only ever cleared on
	 * disconnect, and cacheSyncTask is cancelled and dropped in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private ActiveTask cacheSession;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Playlist shown in the list. When its contents match the service's playlist, it may be
	 * replaced by the service's own instance, so both then share one current index.
	 */
	private Playlist playlist;
	
	/**
	 * View references are looked up lazily and cached. onStop and playTrack clear titleView and
	 * seekBar so that the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing. The Stopped and
	 * now-playing handlers compare it with the "no track" string, and it survives recreation
	 * through instance state.
	 */
	private String statusText;
	
	/**
	 * A single reused Toast, so a new message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * blinkVisible is the blink phase flag. The handler is bound to the thread that created the
	 * activity and is used to post dialog work there. lastRotation records the display rotation in
	 * onCreate.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	// Binds the activity to AudioService. Required to use the locally exposed interface.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs once the bind completes. It stores the service, refreshes the now-playing UI,
		// resumes blinking if the service is paused on this playlist, and then reconciles
		// playlists and performs any pending auto-play. Auto-play must wait for this point because
		// playTrack needs the service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the AudioService instance from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			// The later checks allow the reference obtained from the binder to be null, in which
			// case the playlist hand-over and auto-play are skipped.
			Radio180601.this.audioService = (AudioService)binder.serviceRef.get();
			Radio180601.this.serviceBound = true;
			
			// This call has an effect only if isPlaybackActive holds, meaning the service's
			// playlist matches the shown one.
			refreshNowPlayingUi();

			if(Radio180601.this.audioService != null && isPlaybackActive() && Radio180601.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				// Paused state
				if(Radio180601.this.blinker != null)
					Radio180601.this.blinker.start();
			}

			// If the list has been loaded.
			if(Radio180601.this.playlist != null && Radio180601.this.audioService != null) {
				// The service already has a non-empty playlist. If it matches the shown one, its
				// instance replaces ours so list highlighting follows the real current track. If
				// it does not match, the service keeps its own playlist and ours is not handed
				// over.
				Playlist audioPlaylist = Radio180601.this.audioService.getPlaylist();
				if(audioPlaylist != null && audioPlaylist.size() != 0) {
					if(Radio180601.this.playlist.matches(audioPlaylist)) {
						// Use the service's copy of the playlist.
						Radio180601.this.playlist = audioPlaylist;
						Radio180601.this.audioService.playerType = 3;
						Radio180601.this.audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)Radio180601.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet, so hand it ours.
					Radio180601.this.audioService.setPlaylist(Radio180601.this.playlist);
					Radio180601.this.audioService.playerType = 3;
					Radio180601.this.audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent wins. The early return skips the
				// generic auto-play, which is cleared here so it cannot fire later.
				if(Radio180601.this.autoPlayTrack >= 0) {
					playTrack(Radio180601.this.autoPlayTrack);
					// After play, don't do this anymore.
					Radio180601.this.autoPlayTrack = -1;
					Radio180601.this.pendingAutoPlay = false;
					return;
				}
				// Fresh launch without an explicit track: the first track starts once, and the
				// flag is cleared so a rebind after onStop/onStart does not restart playback.
				if(Radio180601.this.pendingAutoPlay) {
					playTrack(0);
					// Don't auto-play again.
					Radio180601.this.pendingAutoPlay = false;
				}
			}
		}
		
		// Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio180601.this.serviceBound = false;
		}
	};
	
	// Binds the activity to AudioCacheService. Required to use the locally exposed interface.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Stores the cache service and passes it the two cache file names, "audio_cache.dat" to
		// select and "Radio180601_cache.dat" to prefetch, as soon as it is bound.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the AudioCacheService instance from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			Radio180601.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
			Radio180601.this.cacheServiceBound = true;
			
			Radio180601.this.audioCacheService.selectFile("audio_cache.dat");
			Radio180601.this.audioCacheService.prefetchFile("Radio180601_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping cacheSession on disconnect keeps it from outliving the binding.
			Radio180601.this.cacheServiceBound = false;
			Radio180601.this.cacheSession = null;
		}
	};
	
	// Blinks the elapsed time while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the elapsed-time view according to blinkVisible and then
			// flips the flag, so successive ticks alternate and make the time blink while paused.
			// Callers stop the timer and force the view visible when playback resumes or stops.
			if(Radio180601.this.currentTimeView != null) {
				Radio180601.this.currentTimeView.setVisibility(Radio180601.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio180601.this.blinkVisible = !Radio180601.this.blinkVisible;
			}
		}
	});
	
	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Refreshes the position once and reposts itself after 1000 ms only while the service
			// reports isPlaying, so the chain ends by itself on pause or stop. A position of -1
			// shows "0:00". The seek bar is preferred as the posting view when one is cached;
			// onStop removes the callbacks from both views.
			if(Radio180601.this.audioService == null)
				return;
			
			if(Radio180601.this.seekBar != null) {
				int position = Radio180601.this.audioService.getPosition();
				Radio180601.this.seekBar.setProgress(position);
				if(position != -1)
					Radio180601.this.setElapsedTime(TimeFormatter.format(position));
				else
					Radio180601.this.setElapsedTime("0:00");
				if(Radio180601.this.audioService.isPlaying()) {
					Radio180601.this.seekBar.postDelayed(Radio180601.this.progressUpdater, 1000L);
				}
				return;
			}
			
			// Without a seek bar only the elapsed-time text is updated, and the chain is posted on
			// currentTimeView instead.
			int position = Radio180601.this.audioService.getPosition();
			if(position != -1)
				Radio180601.this.setElapsedTime(TimeFormatter.format(position));
			else
				Radio180601.this.setElapsedTime("0:00");
			if(Radio180601.this.audioService.isPlaying()) {
				Radio180601.this.currentTimeView.postDelayed(Radio180601.this.progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Reports true unless the TelephonyManager says PHONE_TYPE_NONE, so a missing manager counts
	 * as having telephony. It hides the ringtone menu entry and blocks ringtones on devices
	 * without a phone radio.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check succeeds at once.
	 * From API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if(android.os.Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Remembers the pending sound type and item, then asks the user to open the system
	 * write-settings screen for this package. OK starts it with request code 50, which
	 * onActivityResult matches to resume; cancel, the negative button or a back press clears both
	 * pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		this.permissionRequestCode = type;
		this.permissionRequestType = itemIndex;
		showConfirmDialog(getString(com.VeldeRel.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permIntent.setData(Uri.parse("package:com.VeldeRel"));
					Radio180601.this.startActivityForResult(permIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Radio180601.this.permissionRequestCode = -1;
					Radio180601.this.permissionRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio180601.this.permissionRequestCode = -1;
				Radio180601.this.permissionRequestType = -1;
			}
		});
	}
	
	/**
	 * Second permission gate after write-settings. When storage permission is missing, it requests
	 * WRITE_EXTERNAL_STORAGE with the sound type as the request code, so
	 * onRequestPermissionsResult cases 1 to 3 map back to the right sound. When the permission is
	 * present, it maps the type to a RingtoneManager constant, for example 2 to TYPE_NOTIFICATION,
	 * and starts the service immediately.
	 */
	private void applyRingtoneWithPermission(final int type, final int itemIndex) {
		this.permissionRequestCode = type;
		this.permissionRequestType = itemIndex;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Must be requesting external storage permission. Do we need a rationale?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Need to display a rationale. And, try again?
				showConfirmDialog(getString(com.VeldeRel.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// permissionRequestCode equals the type here, so this request code
							// matches the one used in the no-rationale branch below.
							ActivityCompat.requestPermissions(Radio180601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio180601.this.permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio180601.this.permissionRequestCode = -1;
							Radio180601.this.permissionRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio180601.this.permissionRequestCode = -1;
						Radio180601.this.permissionRequestType = -1;
					}
				});
			}
			else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission has already been granted
			switch(type) {
			case 1:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Clears the pending values only on the already-granted path. The request paths keep
			// them until the permission callback reads the item index.
			this.permissionRequestCode = -1;
			this.permissionRequestType = -1;
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ringtones only, that the device has telephony. Each
	 * failure shows a toast and returns. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int itemIndex, int type) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getSoundTypeName throws for types other than ringtone, notification or alarm, and
			// the callers pass only those three constants.
			Toast.makeText(this, getString(com.VeldeRel.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(this.playlist == null) {
			Toast.makeText(this, com.VeldeRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
		if(item == null) {
			Toast.makeText(this, com.VeldeRel.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(item.type.isLiveStream()) {
			Toast.makeText(this, getString(com.VeldeRel.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, com.VeldeRel.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	/**
	 * Applies the theme color to the player controls.
	 * 
	 * @param swatchColor	Color to use, or -1 to derive one from the toolbar theme
	 */
	private void applyThemeColor(int swatchColor) {
		// -1 means no swatch color is available, so the primary color of the toolbar theme is made
		// readable and used. If that theme attribute resolves to 0, themeColor keeps its previous
		// value.
		if(swatchColor == -1) {
			// Use default theme color.
			int themeResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResID != 0) {
				// Convert theme color into a new color that can be seen against the background.
				this.themeColor = ThemeUtils.getPrimaryColor(this, themeResID);
				this.themeColor = ThemeUtils.getReadableColor(this.themeColor);
			}
		}
		else {
			this.themeColor = swatchColor;
		}
		
		// The accent color defaults to the theme color and is recomputed against the toolbar's
		// primary color whenever the toolbar theme resolves.
		this.themeAccentColor = this.themeColor;
		int themeResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResID != 0) {
			int approxToolbarColor = ThemeUtils.getPrimaryColor(this, themeResID);
			this.themeAccentColor = ThemeUtils.getAccentColor(approxToolbarColor, this.themeColor);
		}
		
		// The play, pause and stop icons are tinted with SRC_IN, so their opaque pixels take the
		// theme color. The track title and elapsed time use it as their text color.
		ImageView imgView = (ImageView)findViewById(com.VeldeRel.R.id.play);
		if(imgView != null) {
			// Change color of play.
			imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView)findViewById(com.VeldeRel.R.id.pause);
		if(imgView != null) {
			// Change color of pause.
			imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView txtView = (TextView)findViewById(com.VeldeRel.R.id.track_title);
		if(txtView != null) {
			txtView.setTextColor(this.themeColor);
		}
		
		txtView = (TextView)findViewById(com.VeldeRel.R.id.time_current);
		if(txtView != null) {
			txtView.setTextColor(this.themeColor);
		}
		
		imgView = (ImageView)findViewById(com.VeldeRel.R.id.stop);
		if(imgView != null) {
			// Change color of stop.
			imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Null or empty messages are ignored. The Toast is created once with blank text and then
	 * reused with new text, so repeated messages replace each other.
	 */
	private void showToast(String message) {
		if(message == null || message.length() == 0)
			return;
		
		if(this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}
	
	/**
	 * Both buttons share one click handler, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or outside-tap cancels go to cancelHandler
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, handler)
		.setNegativeButton(android.R.string.cancel, handler)
		.setOnCancelListener(cancelHandler)
		.create()
		.show();
	}
	
	/**
	 * Returning false means this activity does not take over custom window coloring.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A toolbarColor of -1 leaves the controls background unchanged. The accent is always passed
	 * on, and applyThemeColor treats -1 as "derive from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarAccentColor) {
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(com.VeldeRel.R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColor(toolbarAccentColor);
	}
	
	/**
	 * Negative indices are ignored. Any other row tap plays that track through playTrack, which
	 * also makes it the playlist's current index.
	 */
	@Override
	public final void onTrackClick(int track) {
		if(track < 0)
			return;
		
		playTrack(track);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry encodes its action in the group id and the track index in the item id;
	 * onContextItemSelected decodes both. For example, sharing row 3 becomes group 4, id 3. The
	 * track-info entry (group 6) is added only when the item exists, and the other entries depend
	 * on the feature flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		if(this.playlist == null)
			return;
		
		if(this.playlist.isValidIndex(track)) {
			AudioItem item = this.playlist.getItem(track);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, com.VeldeRel.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.VeldeRel.R.string.audio_context_menu_title);
			}

			if(this.ringtoneAllowed && hasTelephony())
				menu.add(1, track, 0, com.VeldeRel.R.string.audio_context_menu_ringtone);
			if(this.notificationAllowed)
				menu.add(2, track, 0, com.VeldeRel.R.string.audio_context_menu_notification_sound);
			if(this.alarmAllowed)
				menu.add(3, track, 0, com.VeldeRel.R.string.audio_context_menu_alarm_sound);
			if(this.shareAllowed) {
				menu.add(4, track, 0, com.VeldeRel.R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dispatches on the clicked view id. Play, pause and stop become service intents. Previous and
	 * next go to the service only while it plays this playlist; otherwise they just move the local
	 * current index and redraw the list, so nothing starts playing.
	 */
	@Override
	public void onClick(View item) {
		if(item == null)
			return;
		
		int id = item.getId();
		if(id == com.VeldeRel.R.id.play) {
			if(this.audioService != null) {
				// The shown playlist is handed to the service before the play intent, so the
				// service's playback matches what the list displays. The intent carries the
				// current index, or 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", track);
				intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == com.VeldeRel.R.id.pause) {
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if(id == com.VeldeRel.R.id.stop) {
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if(id == com.VeldeRel.R.id.prev) {
			// isPlaybackActive ensures audioService is non-null before its actions are used.
			if(isPlaybackActive()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			else {
				if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.VeldeRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == com.VeldeRel.R.id.next) {
			if(isPlaybackActive()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			else {
				if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.VeldeRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == com.VeldeRel.R.id.indicator_shuffle) {
			// Toggle shuffle on/off.
			Playlist.ShuffleMode mode = getPlaylistMode();
			// The current mode is read through getPlaylistMode, which prefers the saved
			// preference, and the opposite mode is applied with a toast.
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.VeldeRel.R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.VeldeRel.R.string.audio_shuffle_is_off));
			}
		}
		else if(id == com.VeldeRel.R.id.indicator_repeat) {
			// Toggle repeat mode.
			Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
			// playlist the cycle starts from OFF.
			switch(mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.VeldeRel.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.VeldeRel.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.VeldeRel.R.string.repeat_is_off));
				break;
			}
		}
	}
	
	/**
	 * Fills the track* fields for a stream item and shows the info dialog. The pending task and
	 * item are cleared first so instance state no longer records a running fetch. The UI work is
	 * posted to the handler, which is bound to the thread that created the activity.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.loadTask = null;
		this.trackInfoItem = null;
		
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Radio180601.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String newLine = System.getProperty("line.separator");
					String shoutcastInfo = "";
					
					// A null result or the StreamInfo.empty() marker means no stream metadata, so
					// only the item title is shown. With metadata, a song title is appended after
					// a blank line; for example, title "Station" and song "Song" give "Station",
					// an empty line, then "Song".
					if(info != null && info != StreamInfo.empty()) {
						Radio180601.this.trackTitle = item.title;
						if(info.getSongTitle().length() > 0) {
							Radio180601.this.trackTitle += newLine + newLine + info.getSongTitle();
						}
						
						// Show Shoutcast information
						shoutcastInfo += (info.status != 0) ? Radio180601.this.getString(com.VeldeRel.R.string.metadata_status_online) : Radio180601.this.getString(com.VeldeRel.R.string.metadata_status_offline);
						shoutcastInfo += newLine;
						shoutcastInfo += Radio180601.this.getString(com.VeldeRel.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
						shoutcastInfo += newLine;
						shoutcastInfo += Radio180601.this.getString(com.VeldeRel.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
						shoutcastInfo += newLine;
						shoutcastInfo += Radio180601.this.getString(com.VeldeRel.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
						shoutcastInfo += newLine;
						shoutcastInfo += Radio180601.this.getString(com.VeldeRel.R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else {
						Radio180601.this.trackTitle = item.title;
					}
					
					// Streams have no artist, album or year, so those sections are emptied and
					// hidden. Only the title, stream statistics and the item's description remain.
					Radio180601.this.trackShoutcast = shoutcastInfo;
					Radio180601.this.trackArtist = "";
					Radio180601.this.trackAlbum = "";
					Radio180601.this.trackYear = "";
					Radio180601.this.trackDescription = item.description;
					Radio180601.this.trackInfoScrollY = 0;
					
					Radio180601.this.showingTrackInfo = true;
					Radio180601.this.showDialog(DIALOG_TRACK_INFO);
					Radio180601.this.differsFromLastBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * The group id selects the action and the item id is the track index. An item id of -1 and
	 * unknown groups go to the superclass. Paths that break out of the switch still return true at
	 * the end, so the selection counts as handled even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mnuItem) {
		int mnuItemID = mnuItem.getItemId();
		if(mnuItemID == -1) {
			return super.onContextItemSelected(mnuItem);
		}
		
	    switch(mnuItem.getGroupId()) {
	    // The sound groups need two grants in sequence: write-settings first, then, inside
	    // applyRingtoneWithPermission, external storage. Without write-settings, the request flow
	    // resumes from onActivityResult.
	    case 1:
	    	if(this.ringtoneAllowed == false)
	    		break;
	    	
	    	if(canWriteSettings())
	    		applyRingtoneWithPermission(1, mnuItemID);
	    	else
	    		requestWriteSettingsPermission(1, mnuItemID);
	        return true;
	    case 2:
	    	if(this.notificationAllowed == false)
	    		break;
	    	
	    	if(canWriteSettings())
	    		applyRingtoneWithPermission(2, mnuItemID);
	    	else
	    		requestWriteSettingsPermission(2, mnuItemID);
	    	return true;
	    case 3:
	    	if(this.alarmAllowed == false)
	    		break;

	    	if(canWriteSettings())
	    		applyRingtoneWithPermission(3, mnuItemID);
	    	else
	    		requestWriteSettingsPermission(3, mnuItemID);
	        return true;
	    case 4:
	    	if(this.shareAllowed == false)
	    		break;
	    	
        	// Share: the item is looked up directly by index. A missing item or playlist shows an
        	// error toast, while an item with no usable text falls back to "listening to" plus the
        	// app name.
        	Intent intent = null;
    		AudioItem item = null;
    		int errorRes = 0;
    		if(this.playlist != null) {
    			item = this.playlist.getItem(mnuItemID);
    			if(item == null)
    				errorRes = R.string.error_could_not_get_selected_item;
    		}
    		else {
    			errorRes = R.string.error_no_playlist;
    		}
    		
    		if(item != null) {
	            String str = buildListeningText(item);
	            
	            if(str.length() == 0) {
					// Preset to the radio station name
					str = getString(com.VeldeRel.R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
	            }
	            
	            intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(android.content.Intent.EXTRA_TEXT, str);
    		}
    		
    		if(errorRes != 0) {
    			Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
    		}
	        
	        if(intent != null) {
	        	startActivity(intent);
	            return true;
	        }
	        else
	        	break;
	    // Records the item and shows the progress dialog. onPrepareDialog for
	    // DIALOG_GETTING_TRACK_INFO then starts the appropriate fetch task.
	    case 6:
    		if(this.playlist != null) {
    			item = this.playlist.getItem(mnuItemID);
	    		if(item != null) {
	    			item.type.isLiveStream();
	    			trackInfoItem = item;
	    			showDialog(DIALOG_GETTING_TRACK_INFO);
	    		}
    		}
    		return true;
	    // Download-then-play for downloadable, non-live items. A play intent carrying the track
	    // index, playlist id, manager prefix and title is wrapped in a PendingIntent that the
	    // cache service fires when the download finishes. A second PendingIntent lets the service
	    // reload the saved playlist if it has none.
	    case 11:
	    	if(this.playlist != null) {
		    	item = this.playlist.getItem(mnuItemID);
		    	if(item != null && item.isDownloadable() && item.type.isLiveStream() == false) {
		    		// Add track to queue.
		    		int requestCode = NotificationIds.next();
		    		Playlist expandPlaylist = this.playlist;
		    		String trackName = item.title;
		    		Intent queueIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
			    	queueIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", mnuItemID);
			    	queueIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
			    	// Set the playlist ID so we can make sure the service plays from this queue.
			        if(expandPlaylist != null)
			        	queueIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", expandPlaylist.id);
			        queueIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180601_PlaylistManager.getPrefix());
		    		// Track name for notifications.
		    		if(trackName != null && !trackName.isEmpty()) {
			    		queueIntent.putExtra("com.VeldeRel.extra.TITLE", trackName);
		    		}
		    		// We want the service to use this intent to load a new playlist if needed.
		    		Intent managerIntent = Radio180601_PlaylistManager.createLoadIntent(this, "Radio180601_playlist.json");
		    		queueIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), managerIntent, 0));
		    		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, queueIntent, 0);
		    		
		    		if(pendingIntent != null) {
			    		// A bound cache service is called directly; otherwise the same request is
			    		// sent as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
			    		// attached.
			    		if(this.audioCacheService != null) {
			    			this.audioCacheService.downloadFileI(item.uri, false, true, pendingIntent);
			    		}
			    		else {
				    		intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
				    		intent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
				    		intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", pendingIntent);
				    		startService(intent);
			    		}

			    		getAnalyticsEventName();
			    		getActivityTitleForAnalytics();
			    		return true;
		    		}
		    		else {
		    			Toast.makeText(this, com.VeldeRel.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			return true;
		    		}
		    	}
	    	}
	    	break;
	    // Plain download with AUTOPLAY false, for downloadable, non-live items only.
	    case 12:
	    	if(this.playlist != null) {
		    	item = this.playlist.getItem(mnuItemID);
		    	if(item != null && item.isDownloadable() && item.type.isLiveStream() == false) {
		    		// Download the track.
		    		if(this.audioCacheService != null) {
		    			this.audioCacheService.download(item.uri);
		    			return true;
		    		}
		    		else {
						intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
						intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
						startService(intent);
						return true;
		    		}
		    	}
	    	}
	    	break;
	    // Cancelling a download needs the bound cache service. Without it the selection breaks
	    // without acting.
	    case 13:
	    	if(this.playlist != null && this.audioCacheService != null) {
		    	item = this.playlist.getItem(mnuItemID);
		    	if(item != null) {
		    		// Pause downloads.
		    		this.audioCacheService.cancelDownload(item.uri);
		    		return true;
		    	}
	    	}
	    	break;
	    // Both groups play the chosen track immediately.
	    case 14:
	    case 15:
	    	// Roll the playlist ahead to this track.
	    	playTrack(mnuItemID);
	    	
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
	    	return true;
	    // Pause applies only when the service runs a playlist matching the shown one and this row
	    // is its current index. Pausing another row does nothing.
	    case 16:
	    	if(this.audioService != null && this.playlist != null) {
		    	boolean isPlaylist = false;
		    	Playlist audioPlaylist = this.audioService.getPlaylist();
		    	if(this.playlist.matches(audioPlaylist)) {
		    		// The audio service is running with the currently displayed playlist.
		    		// Is this item the current one?
		    		if(this.playlist.isCurrentIndex(mnuItemID))
		    			isPlaylist = true;
		    	}
	    		
	    		if(isPlaylist) {
	    			this.audioService.playerType = 3;
	    			this.audioService.setAutoStart(false);
		    		
					// Queue up the pause.
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
	    			return true;
	    		}
	    	}
	    	break;
	    // Stop follows the same rule as pause: the service must be on a matching playlist and this
	    // row must be the current track.
	    case 17:
	    	if(this.audioService != null && this.playlist != null) {
		    	boolean isPlaylist = false;
		    	Playlist audioPlaylist = this.audioService.getPlaylist();
		    	if(this.playlist.matches(audioPlaylist)) {
		    		// The audio service is running with the currently displayed playlist.
		    		// Is this item the current one?
		    		if(this.playlist.isCurrentIndex(mnuItemID))
		    			isPlaylist = true;
		    	}
		    	
	    		if(isPlaylist) {
	    			this.audioService.playerType = 3;
	    			this.audioService.setAutoStart(false);
		    		
					// Queue up the stop.
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
	    			return true;
		    	}
	    	}
	    	break;
	    // Restart from the beginning. For the current track of a matching playlist, the service
	    // resets the track and the cached progress is zeroed. For any other row only the cached
	    // progress is zeroed, if the cache service is bound. The list is then redrawn so the
	    // resume time updates.
	    case 18:
	    	// Restart playback if the selected item is the one that's playing currently.
	    	if(this.audioService != null && this.playlist != null) {
	    		boolean queueIsPlaying = false;
		    	Playlist audioPlaylist = this.audioService.getPlaylist();
		    	if(this.playlist.matches(audioPlaylist) && this.playlist.isCurrentIndex(mnuItemID)) {
	    			// Make sure service won't try to resume.
	    			this.audioService.playerType = 3;
	    			this.audioService.setAutoStart(false);
	    			
	    			// Start at position 0 and then play.
	    			this.audioService.resetTrack();
	    			
		    		if(this.audioCacheService != null) {
		    			this.audioCacheService.setItemProgress(this.playlist.getItemUri(mnuItemID), 0);
		    		}
		    		queueIsPlaying = true;
	    		}
	    		else if(this.audioCacheService != null) {
	    			// Resume item at position 0.
	    			this.audioCacheService.setItemProgress(this.playlist.getItemUri(mnuItemID), 0);
	    			queueIsPlaying = true;
	    		}
	    		
	    		if(queueIsPlaying) {
	    			// Refresh the list so the new resume time will show.
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
	    		}
	    	}
	    	break;
	    // Deletes the item's cached file, directly through the bound service or by a DELETE intent
	    // when it is not bound.
	    case 19:
	    	if(this.playlist != null) {
		    	item = this.playlist.getItem(mnuItemID);
		    	if(item != null) {
		    		// Delete cached file.
		    		if(this.audioCacheService != null) {
		    			this.audioCacheService.deleteCachedFile(item.uri);
		    			return true;
		    		}
		    		else {
						intent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
						startService(intent);
						return true;
		    		}
		    	}
	    	}
	    	break;
    	default:
    		// In case an unknown group ID came in.
    		return super.onContextItemSelected(mnuItem);
	    }
	    
	    return true;
	}
	
	/**
	 * The share item is either forced into the action bar or removed. The refresh item is kept
	 * only when needRefresh is set, and its reference is saved so a refresh animation requested
	 * before the menu existed (showRefreshProgress) can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(com.VeldeRel.R.menu.radio_list_options_menu, menu);
		
		// Show the share item in the action bar, or remove it.
		if(this.shareMenuShown) {
			MenuItem item = menu.findItem(com.VeldeRel.R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.VeldeRel.R.id.share);
		
		if(this.needRefresh) {
			// Save the refresh item for the refresh animation.
			this.refreshMenuItem = menu.findItem(com.VeldeRel.R.id.refresh);
			// Determine whether we need to show the refresh animation 
			// called when restoring the instance state.
			if(this.showRefreshProgress)
				startRefreshAnimation();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(com.VeldeRel.R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Repeat items need a playlist to count as handled. The shuffle items change the mode but
	 * leave itemHandled false, so they are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean itemHandled = false;
		switch(itemId) {
		case com.VeldeRel.R.id.repeat_mode_off:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
		case com.VeldeRel.R.id.repeat_mode_all:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		case com.VeldeRel.R.id.repeat_mode_single:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
		case com.VeldeRel.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case com.VeldeRel.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case com.VeldeRel.R.id.goto_current_track:
			Toast.makeText(this, com.VeldeRel.R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
            break;
        // Saves the list position, then rebuilds the playlist through the manager service. The
        // result arrives as a PLAYLIST_EXPANDED broadcast.
        case com.VeldeRel.R.id.refresh:
            	savePlaybackState();
            	expandPlaylist();
                
            	getAnalyticsEventName();
            	getActivityTitleForAnalytics();
                itemHandled = true;
            break;
		// Builds share text, preferring live service data. The now-playing text is used unless it
		// is the "no track" placeholder, and a shareable URL is appended after a space. Without a
		// service track, the shown playlist's current item is described by buildListeningText; if
		// the text is still empty, "listening to" plus the app name is used.
		case com.VeldeRel.R.id.share:
			String str = "";
			if(this.audioService != null && this.audioService.hasTrack()) {
				// Make this the current soundtrack information.
				String trackName = this.audioService.getNowPlayingText();
				// If there is a track name
				if(trackName != null && trackName.length() > 0 && trackName.equals(getString(com.VeldeRel.R.string.no_track)) == false) {
					// Pre-built string
					str = getString(com.VeldeRel.R.string.listening_to, trackName);
				}
				// See if there is a URL link that can be sent as well.
				AudioItem soundTrack = this.audioService.getCurrentItem();
				if(soundTrack != null && soundTrack.hasShareableUrl()) {
					if(str.length() > 0)
						str += " ";
					str += soundTrack.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
	            str = buildListeningText(currentItem);
			}
			
			if(str.length() == 0) {
				// Preset to the radio station name
				str = getString(com.VeldeRel.R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, str);
	        startActivity(intent);
	        itemHandled = true;
			break;
		case com.VeldeRel.R.id.stop:
			if(this.audioService != null) {
				Intent sIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(sIntent);
			}
			itemHandled = true;
			break;
		}
	
		if(itemHandled)
			return true;
		
		return (super.onOptionsItemSelected(item)) ? true : false;
	}
	
	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
	 * playlist, resetting repeat to OFF and reapplying the saved shuffle mode, then sync it to the
	 * service and redraw the list. Only LOADED saves and refreshes the now-playing UI. NOT_LOADED
	 * triggers an expand, and EXPANDED or an expand error stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context localContext, Intent intent) {
	        String action = intent.getAction();
	
	        if("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service if it has none or the same one.
				boolean updateService = false;
				// The update decision is made before the playlist is replaced, so it compares the
				// service's playlist with the previously shown one.
				if(Radio180601.this.audioService != null && ((Radio180601.this.audioService.getPlaylist() == null) || Radio180601.this.audioService.getPlaylist().matches(Radio180601.this.playlist))) {
					updateService = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode activityShuffleMode = Radio180601.this.getPlaylistMode();
				Playlist newPlaylist = Radio180601_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Radio180601.this.playlist = newPlaylist;
					Radio180601.this.playlist.repeatMode = repeatMode;
					Radio180601.this.playlist.shuffleMode = activityShuffleMode;
					Radio180601.this.syncServicePlaylist(Radio180601.this.playlist);
					Radio180601.this.refreshPlaylistList();
					Radio180601.this.savePlaylist();
					// When the service had no playlist or the previous shown one, it is set again
					// here, independently of whether syncServicePlaylist returned early.
					if(updateService) {
						Radio180601.this.audioService.setPlaylist(Radio180601.this.playlist);
						Radio180601.this.audioService.playerType = 3;
					}
					Radio180601.this.refreshNowPlayingUi();

					// After a reload the service may still be paused on this playlist, so the time
					// blink resumes.
					if(Radio180601.this.audioService != null && Radio180601.this.isPlaybackActive()
							&& Radio180601.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						// Paused state
						if(Radio180601.this.blinker != null)
							Radio180601.this.blinker.start();
					}
				}
	        }
	        else if("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// Haven't loaded the playlist yet. Expand.
				Radio180601.this.expandPlaylist();
	        }
	        else if("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service if it has none or the same one.
				boolean updateService = false;
				// Same decision as for LOADED, also taken against the previously shown playlist.
				if(Radio180601.this.audioService != null && ((Radio180601.this.audioService.getPlaylist() == null) || Radio180601.this.audioService.getPlaylist().matches(Radio180601.this.playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode activityShuffleMode = Radio180601.this.getPlaylistMode();
				Playlist newPlaylist = Radio180601_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Radio180601.this.playlist = newPlaylist;
					Radio180601.this.playlist.repeatMode = repeatMode;
					Radio180601.this.playlist.shuffleMode = activityShuffleMode;
					Radio180601.this.syncServicePlaylist(Radio180601.this.playlist);
					Radio180601.this.refreshPlaylistList();
					if(updateService) {
						Radio180601.this.audioService.setPlaylist(Radio180601.this.playlist);
						Radio180601.this.audioService.playerType = 3;
					}
				}
	        	// Stop animation.
		        Radio180601.this.stopRefreshAnimation();
	        }
	        else if("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        }
	        else if("com.VeldeRel.Radio180601.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String statusString = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
	        	if(statusString != null) {
	        		// The status extra must name a PlaylistStatus constant; Enum.valueOf throws
	        		// IllegalArgumentException for any other text. Only ERROR_EXPANDING changes
	        		// the UI here.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	        		switch(status) {
	        		case ERROR_EXPANDING:
	    	        	// Stop animation.
	    		        Radio180601.this.stopRefreshAnimation();
				        break;
	        		case ERROR_LOADING:
	        		case ERROR_SAVING:
				        break;
	        		}
	        	}
	        }
	    }
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context localContext, Intent intent) {
	        String action = intent.getAction();
	        if("com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if("com.VeldeRel.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}
	
	/**
	 * Mirrors AudioService broadcasts into the player UI, but drops every broadcast unless the
	 * service plays the shown playlist, so another activity's playback never changes these
	 * controls. STATE_CHANGED switches on the state name, and the list is redrawn afterwards so
	 * row states update.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context localContext, Intent intent) {
	        String action = intent.getAction();
	        
	        if(isPlaybackActive() == false)
	        	return;

	        if("com.VeldeRel.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateString = intent.getStringExtra("com.VeldeRel.extra.STATE");
		    	intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
		    	
		    	// The STATE extra must name an AudioService.PlaybackState constant for valueOf to
		    	// succeed.
		    	switch(AudioService.PlaybackState.valueOf(stateString)) {
		    	// Stopped resets the seek bar and time to zero, shows the play button, stops the
		    	// blink and leaves the time visible.
		    	case Stopped:
					if(Radio180601.this.seekBar == null) {
						Radio180601.this.seekBar = (SeekBar)findViewById(com.VeldeRel.R.id.seekbar);
					}
					if(Radio180601.this.seekBar != null) {
						Radio180601.this.seekBar.setProgress(0);
					}
					Radio180601.this.setElapsedTime("0:00");
					Radio180601.this.updatePlayPauseButtons(false);
					
					if(Radio180601.this.blinker != null && Radio180601.this.currentTimeView != null) {
						Radio180601.this.blinker.stop();
						Radio180601.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// A real title is blanked on stop, while the "no track" placeholder stays. For
					// example, "Song" becomes "", but "no track" remains as shown.
					String activityNowPlayingText = Radio180601.this.statusText;
		        	if(activityNowPlayingText != null && !activityNowPlayingText.equals(Radio180601.this.getString(com.VeldeRel.R.string.no_track))) {
		        		activityNowPlayingText = "";
		        		Radio180601.this.setTrackTitle(activityNowPlayingText);
		        	}
		    		break;
		    	// Preparing shows the service's now-playing text and the pause button, and zeroes
		    	// the progress while the new track loads.
		    	case Preparing:
		    		if(Radio180601.this.audioService != null) {
						String nowPlayingText = Radio180601.this.audioService.getNowPlayingText();
						
			        	Radio180601.this.setTrackTitle(nowPlayingText);
		    		}

		        	updatePlayPauseButtons(true);

		        	if(Radio180601.this.blinker != null && Radio180601.this.currentTimeView != null) {
						Radio180601.this.blinker.stop();
						Radio180601.this.currentTimeView.setVisibility(View.VISIBLE);
		        	}
		        	if(Radio180601.this.seekBar != null) {
		        		Radio180601.this.seekBar.setProgress(0);
		        	}
		        	Radio180601.this.setElapsedTime("0:00");
		        	break;
		    	// Paused shows the play button and starts blinking the elapsed time.
		    	case Paused:
		        	Radio180601.this.updatePlayPauseButtons(false);
		        	if(Radio180601.this.blinker != null) {
		        		Radio180601.this.blinker.start();
		        	}
		        	break;
		    	// Playing refreshes title, time and buttons and restarts the progress chain
		    	// through refreshNowPlayingUi, then stops the blink.
		    	case Playing:
		    		refreshNowPlayingUi();
		    		
		        	updatePlayPauseButtons(true);
		        	
		        	if(Radio180601.this.blinker != null && Radio180601.this.currentTimeView != null) {
						Radio180601.this.blinker.stop();
						Radio180601.this.currentTimeView.setVisibility(View.VISIBLE);
		        	}
		        	break;
		    	default:
		    		break;
		    	}
		    	
		    	RecyclerView.Adapter adapter = Radio180601.this.recyclerView.getAdapter();
		    	if(adapter != null)
		    		adapter.notifyDataSetChanged();
	        }
	        else if("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action)) {
				if(Radio180601.this.seekBar != null) {
					// Set the value, even if -1.
			    	int seekPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					Radio180601.this.seekBar.setProgress(seekPosition);

					Radio180601.this.setElapsedTime(TimeFormatter.format(seekPosition));
				}
				else {
			    	int currentPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					
					Radio180601.this.setElapsedTime(TimeFormatter.format(currentPosition));
				}
	        }
	        else if("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String newText = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
	        	if(newText == null || newText.length() == 0) {
	        		newText = getString(com.VeldeRel.R.string.no_track);
	        	}
	        	// Clear "no track".
	        	else if(Radio180601.this.audioService != null && Radio180601.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
	        		String activityNowPlayingText = Radio180601.this.statusText;
	        		if(activityNowPlayingText != null && !activityNowPlayingText.equals(Radio180601.this.getString(com.VeldeRel.R.string.no_track))) {
	        			newText = "";
	        		}
	        	}
	        	Radio180601.this.setTrackTitle(newText);
	        }
	        else if("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if("com.VeldeRel.broadcast.ERROR".equals(action)) {
	        	// An error message replaces the title. A broadcast without a message changes
	        	// nothing.
	        	String newText = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
	        	if(newText != null) {
	        		Radio180601.this.setTrackTitle(newText);
	        	}
	        }
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context localContext, Intent intent) {
	    }
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Saves the first fully visible row as "listIndex" (0 when no row is fully visible), together
	 * with the playlist's player state and current index, in this activity's own preferences.
	 * refreshPlaylistList scrolls back to listIndex. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if(this.layoutManager != null) {
			int activityTrackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(activityTrackIndex == -1) {
				activityTrackIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", activityTrackIndex);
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
	 * True only for a non-null URL that differs from the last stream recorded as giving no info. A
	 * null URL gives false, so such a stream is never queried.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return (url != null && !url.equals(this.lastBadHtml)) ? true : false;
	}
	
	/**
	 * The info dialog inflates a fresh layout each time it is created and keeps it in
	 * trackInfoView, so onPrepareDialog and onSaveInstanceState reach the same views. Cancelling
	 * the progress dialog cancels any running task and removes the dialog so the next show builds
	 * a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(com.VeldeRel.R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(com.VeldeRel.R.string.track_info_dialog_title)
			.setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Radio180601.this.showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Radio180601.this.showingTrackInfo = false;
				}
			})
			.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(com.VeldeRel.R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(Radio180601.this.loadTask != null) {
						Radio180601.this.loadTask.cancel(true);
						Radio180601.this.loadTask = null;
						Radio180601.this.trackInfoItem = null;
						Radio180601.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progDialog;
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * For the info dialog, the five sections (title, artist, album, year, stream statistics,
	 * description) are filled only while showingTrackInfo holds. Each optional section shows its
	 * heading, divider and text together, or hides all three with GONE so no empty space remains.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if(this.showingTrackInfo == false || this.trackInfoView == null)
				break;
			
			TextView tv;
			View view;
			View viewLine;
			
			tv = (TextView)this.trackInfoView.findViewById(com.VeldeRel.R.id.title_text);
			if(tv != null) {
				// A missing or empty title shows the track_has_no_title string instead.
				tv.setText((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : getString(com.VeldeRel.R.string.track_has_no_title));
			}
			
			view = this.trackInfoView.findViewById(com.VeldeRel.R.id.artist_heading);
			viewLine = this.trackInfoView.findViewById(com.VeldeRel.R.id.artist_line);
			tv = (TextView)this.trackInfoView.findViewById(com.VeldeRel.R.id.artist_text);
			if(this.trackArtist != null && this.trackArtist.length() > 0) {
				if(view != null)
					view.setVisibility(View.VISIBLE);
				if(viewLine != null)
					viewLine.setVisibility(View.VISIBLE);
				if(tv != null) {
					tv.setText(this.trackArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(view != null)
					view.setVisibility(View.GONE);
				if(viewLine != null)
					viewLine.setVisibility(View.GONE);
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			view = this.trackInfoView.findViewById(com.VeldeRel.R.id.album_heading);
			viewLine = this.trackInfoView.findViewById(com.VeldeRel.R.id.album_line);
			tv = (TextView)this.trackInfoView.findViewById(com.VeldeRel.R.id.album_text);
			if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
				if(view != null)
					view.setVisibility(View.VISIBLE);
				if(viewLine != null)
					viewLine.setVisibility(View.VISIBLE);
				if(tv != null) {
					tv.setText(this.trackAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(view != null)
					view.setVisibility(View.GONE);
				if(viewLine != null)
					viewLine.setVisibility(View.GONE);
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			view = this.trackInfoView.findViewById(com.VeldeRel.R.id.year_heading);
			viewLine = this.trackInfoView.findViewById(com.VeldeRel.R.id.year_line);
			tv = (TextView)this.trackInfoView.findViewById(com.VeldeRel.R.id.year_text);
			if(this.trackYear != null && this.trackYear.length() > 0) {
				if(view != null)
					view.setVisibility(View.VISIBLE);
				if(viewLine != null)
					viewLine.setVisibility(View.VISIBLE);
				if(tv != null) {
					tv.setText(this.trackYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(view != null)
					view.setVisibility(View.GONE);
				if(viewLine != null)
					viewLine.setVisibility(View.GONE);
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			view = this.trackInfoView.findViewById(com.VeldeRel.R.id.shoutcast_heading);
			viewLine = this.trackInfoView.findViewById(com.VeldeRel.R.id.shoutcast_line);
			tv = (TextView)this.trackInfoView.findViewById(com.VeldeRel.R.id.shoutcast_text);
			if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				if(view != null)
					view.setVisibility(View.VISIBLE);
				if(viewLine != null)
					viewLine.setVisibility(View.VISIBLE);
				if(tv != null) {
					tv.setText(this.trackShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(view != null)
					view.setVisibility(View.GONE);
				if(viewLine != null)
					viewLine.setVisibility(View.GONE);
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			view = this.trackInfoView.findViewById(com.VeldeRel.R.id.description_heading);
			viewLine = this.trackInfoView.findViewById(com.VeldeRel.R.id.description_line);
			tv = (TextView)this.trackInfoView.findViewById(com.VeldeRel.R.id.description_text);
			if(this.trackDescription != null && this.trackDescription.length() > 0) {
				if(view != null)
					view.setVisibility(View.VISIBLE);
				if(viewLine != null)
					viewLine.setVisibility(View.VISIBLE);
				if(tv != null) {
					tv.setText(this.trackDescription);
					tv.setVisibility(View.VISIBLE);
					
					// The scroll is posted so it runs after the newly set description has been
					// laid out; scrolling earlier would be clamped to the old content height.
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.VeldeRel.R.id.scrollview);
					if(scrollView != null)
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Radio180601.this.trackInfoScrollY);
							}
						});
				}
			}
			else {
				if(view != null)
					view.setVisibility(View.GONE);
				if(viewLine != null)
					viewLine.setVisibility(View.GONE);
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			break;
		// The managed dialog API calls onPrepareDialog on every showDialog, so each request starts
		// a new fetch. Live streams query stream info unless the address is known to give none,
		// assets read their own file, and other items use RemoteInfoTask. A null item only shows
		// an error toast.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = this.trackInfoItem;
			
			if(item != null) {
				if(item.type.isLiveStream()) {
					// Try to get ICY info.
					if(differsFromLastBadHtml(item.uri)) {
						this.trackInfoItem = item;
						final LiveStreamInfoTask.DownloadListener listener = new LiveStreamInfoTask.DownloadListener() {
							
							public void onPreExecute() {
								// Nothing to do.
							}
							
							@Override
							public void onDownloaded(StreamInfo info) {
								// The empty marker means nothing was parsed. The address is
								// remembered so the next request skips the query, and the result
								// continues as null so only the title is shown.
								if(info == StreamInfo.empty()) {
									info = null;
									if(Radio180601.this.differsFromLastBadHtml(item.uri)) {
										Radio180601.this.lastBadHtml = item.uri;
									}
								}
								
								showTrackInfo(item, info);
							}
							
							@Override
							public void onError(String html, int code) {
								// Codes -3 and -1 keep the address; other codes are ignored.
								if(code == -3 || code == -1) {
									Radio180601.this.lastBadHtml = html;
								}
							}
							
							public void onProgressUpdate(int progress) {
							}
							
							public void onCancelled() {
					    		Radio180601.this.loadTask = null;
					    		Radio180601.this.trackInfoItem = null;
					            Radio180601.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						};
					    this.loadTask = new LiveStreamInfoTask(listener);
					    ((LiveStreamInfoTask)this.loadTask).execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
				else {
					this.trackInfoItem = item;
					// Callback for non-stream items. It dismisses the progress dialog, fills the
					// fields from the file's tags (or blanks them when info is null) and shows the
					// info dialog.
					final TrackInfoCallback listener = new TrackInfoCallback() {
						
						public void onPreExecute() {
							// Nothing to do.
						}
						
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// The file's tags fill artist, album and year; without them (null)
							// only the item's title and description are shown.
							Radio180601.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							Radio180601.this.loadTask = null;
							Radio180601.this.trackInfoItem = null;
							Radio180601.this.trackTitle = item.title;
							Radio180601.this.trackArtist = info != null ? info.artist : "";
							Radio180601.this.trackAlbum = info != null ? info.album : "";
							Radio180601.this.trackYear = info != null ? info.year : "";
							Radio180601.this.trackShoutcast = "";
							Radio180601.this.trackDescription = item.description;
							Radio180601.this.trackInfoScrollY = 0;
							Radio180601.this.showingTrackInfo = true;
							Radio180601.this.showDialog(DIALOG_TRACK_INFO);
						}
						
						public void onProgressUpdate(int progress) {
						}
						
						public void onCancelled() {
				    		Radio180601.this.loadTask = null;
				    		Radio180601.this.trackInfoItem = null;
				    		Radio180601.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					};

					// The asset path is the playlist folder plus "/" plus the item URI; for
					// example, folder "f" and URI "a.mp3" give "f/a.mp3". A null or empty folder
					// uses the URI alone.
					if(item.isAsset()) {
					    this.loadTask = new AssetInfoTask(listener);
						try {
							String fileName = item.uri;
							String folder = this.playlist.folder;
							if(folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							((AssetInfoTask)this.loadTask).execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });

						} catch(IOException e) {
							e.printStackTrace();
							
							this.loadTask = null;
							this.trackInfoItem = null;
							if(this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Radio180601.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Radio180601.this.trackTitle = item.title;
										Radio180601.this.trackShoutcast = "";
										Radio180601.this.trackArtist = "";
										Radio180601.this.trackAlbum = "";
										Radio180601.this.trackYear = "";
										Radio180601.this.trackDescription = item.description;
										Radio180601.this.trackInfoScrollY = 0;
										
										Radio180601.this.showingTrackInfo = true;
										Radio180601.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
					    this.loadTask = new RemoteInfoTask(listener);
						((RemoteInfoTask)this.loadTask).execute(new String[] { item.uri });
					}
				}
			}
			else {
				// Show an error message.
				if(this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							showToast(getString(com.VeldeRel.R.string.error_getting_track_info));
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Expands the refresh item's action view when the menu item exists. Otherwise the request is
	 * remembered in showRefreshProgress, which onCreateOptionsMenu applies and instance state
	 * preserves.
	 */
	private void startRefreshAnimation() {
		if(this.refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
	    	this.showRefreshProgress = false;
		}
		else {
			// Start once the menu item exists.
			this.showRefreshProgress = true;
		}
	}
	
	/**
	 * Also clears any remembered request, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
        
		this.showRefreshProgress = false;
	}
	
	/**
	 * Looks the view up on first use. If the layout has no such view, the text is dropped
	 * silently.
	 */
	private void setElapsedTime(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(com.VeldeRel.R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so later checks and saved state still
	 * see the latest title.
	 */
	private void setTrackTitle(String title) {
    	this.statusText = title;
		if(this.titleView == null) {
        	this.titleView = (TextView)findViewById(com.VeldeRel.R.id.track_title);
		}
		if(this.titleView != null) {
			this.titleView.setText(title);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service plays this playlist; any other case shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaybackActive();
		
		if(this.playButton == null) {
			this.playButton = (ImageButton)findViewById(com.VeldeRel.R.id.play);
		}
		if(this.playButton != null) {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(com.VeldeRel.R.id.pause);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Shared preferences file used for repeat and shuffle modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and to the shown playlist, persists its name under
	 * REPEAT_MODE, and shows the toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		
		// Repeat and shuffle modes go to the shared "com.VeldeRel.AudioActivity" file, unlike
		// the list position, which is kept in per-activity preferences.
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Sets the mode on both the shown playlist and the service's playlist, which may be the same
	 * instance, then saves its name under PLAYLIST_MODE, where getPlaylistMode reads it first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		
		Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if(audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Example: title "T", artist "A", album "B" and year "Y" give "T (A, B, Y)". With only album
	 * and year it gives "T (B, Y)". Link items append the URI after a space, and an item with no
	 * title uses its URI alone. A non-empty result is wrapped in the listening_to string; an
	 * empty one stays "", so the callers fall back to the app name.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTxt = "";
		
		if(item != null) {
			String trackName = item.title;
			if(trackName != null && trackName.length() > 0) {
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				
				if(hasArtist || hasAlbum || hasYear) {
					trackName += " (";

					if(hasArtist) {
						trackName += artist;
						if(hasAlbum) {
							trackName += ", ";
							trackName += album;
						}
						if(hasYear) {
							trackName += ", ";
							trackName += year;
						}
					}
					else if(hasAlbum) {
						trackName += album;
						if(hasYear) {
							trackName += ", ";
							trackName += year;
						}
					}
					else if(hasYear) {
						trackName += year;
					}
					
					trackName += ")";
				}
				
				boolean isURL = item.hasShareableUrl();
				
				if(isURL) {
					if(trackName.length() > 0)
						trackName += " ";
					// Append url.
					trackName += item.uri;
				}
				
				listeningTxt = trackName;
			}
			else {
				String track = item.uri;
				// If there is a URL
				if(track != null && track.length() > 0) {
					// ...use it.
					listeningTxt = item.uri;
				}
			}
		}

		return listeningTxt.length() > 0 ? getString(com.VeldeRel.R.string.listening_to, listeningTxt) : "";
	}
	
	/**
	 * Maps a RingtoneManager type to its display-name string and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(int type) {
		int resID;
		
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: resID = com.VeldeRel.R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resID = com.VeldeRel.R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resID = com.VeldeRel.R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resID);
	}
	
	/**
	 * The guard used throughout: true only when the service is connected, a playlist is shown, and
	 * the two playlists match.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	/**
	 * Resolution order: a saved PLAYLIST_MODE, then the shown playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A saved name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(mode == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Makes the track current, then plays it only when the adapter returns an item and the service
	 * is connected. The shown playlist is handed to the service first so the index refers to the
	 * right list.
	 */
	private void playTrack(int track) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing the cached title view makes refreshNowPlayingUi fetch the now-playing text
			// again.
			this.titleView = null;
			
			// If the binding was lost, the activity binds again with the same intent. The
			// connection callback then refreshes the UI, so refreshing here would use an
			// unconnected service.
			if(!this.serviceBound) {
				this.serviceStartRequested = true;
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshNowPlayingUi();
		}
	}
	
	/**
	 * Runs only while the service plays the shown playlist. It sets the title when the view is not
	 * cached, shows the position ("0:00" for -1 or no track), restarts the one-second updater
	 * while playing, and sets the play/pause buttons.
	 */
	private void refreshNowPlayingUi() {
		if(this.audioService != null && isPlaybackActive()) {
			if(this.audioService.hasTrack()) {
				if(this.titleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				setElapsedTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(this.audioService.isPlaying() && this.currentTimeView != null) {
					// Removing pending callbacks before posting keeps a single updater chain alive
					// instead of one more per refresh.
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				setElapsedTime("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}
	
	// Shows the playlist in the list and auto-plays a track if requested.
	private void refreshPlaylistList() {
		if(this.recyclerView == null)
			return;
		
		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.VeldeRel.R.layout.audio_list_row_radio180601));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// The && binds before ||, so the track plays when the service is stopped, or
				// paused on a different playlist. Paused on this playlist leaves playback alone,
				// and the request is cleared either way.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if(!this.pendingAutoPlay)
					return;
				
				boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			this.pendingAutoPlay = false;
		}
	}
	
	// Keeps the current track of a related service playlist and hands the new playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService == null || newPlaylist == null)
			return;
		
		Playlist serviceCurrentPlaylist = this.audioService.getPlaylist();
		if(serviceCurrentPlaylist != null) {
			Playlist.initialize();
			if(!serviceCurrentPlaylist.isEqualTo((Object)this.playlist)) {
				if(!serviceCurrentPlaylist.matches(newPlaylist)) {
					// The service has an unrelated playlist; leave it alone.
					return;
				}
				// The service playlist's index is trusted only while its item is the service's
				// current item. Otherwise the current item is looked up in the new playlist, first
				// as an item and then by URI. For example, a stale index 4 whose item is found at
				// 2 makes 2 current; -1 leaves the new playlist's index unchanged.
				int currentTrack = serviceCurrentPlaylist.getCurrentIndex();
				if(currentTrack == -1 || !AudioItem.areSame(serviceCurrentPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
					AudioItem currentTrackItem = this.audioService.getCurrentItem();
					if(currentTrackItem != null) {
						currentTrack = newPlaylist.indexOf(currentTrackItem);
						if(currentTrack == -1)
							currentTrack = newPlaylist.indexOf(currentTrackItem.uri);
					}
					else {
						currentTrack = -1;
					}
				}
				if(newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// Copies the live playback state into the new playlist before handing it over.
			newPlaylist.playerState = this.audioService.getState();
		}
		
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.playerType = 3;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.VeldeRel.R.string.Radio180601_activity_title);
	}
	
	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Radio").toLowerCase() + "_event";
	}
	
	/**
	 * Background reconciliation of cache records with the shown playlist, one item at a time.
	 * Records flagged overwrite lose the flag when their file is missing. DOWNLOADED records gain
	 * it when the file exists, or fall back to NONE. The activity field must be set before
	 * execute. onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio180601 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean wasSet = Boolean.valueOf(false);
			
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				// File existence is checked only when cellAllowed (from
				// NetworkPolicy.isStorageAvailable) is true. Otherwise every file counts as
				// missing. wifiAllowed (from NetworkPolicy.isDownloadAllowed) gates requeueing.
				boolean cellAllowed = NetworkPolicy.isStorageAvailable();
				boolean wifiAllowed = NetworkPolicy.isDownloadAllowed();
				if(this.activity.audioService != null) {
					Playlist audioPlaylist = this.activity.audioService.getPlaylist();
					boolean isPlaylist = false;
					boolean isPlaying;
					
					isPlaylist = this.activity.playlist.matches(audioPlaylist);
					
					// When the service is not on this playlist, AudioItem.empty() stands in as the
					// current track, so no row matches it.
					AudioItem currentSoundTrack = (isPlaylist) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					
					boolean isCurrentSoundTrack;
	
					int size = this.activity.playlist.size();
					for(int index = 0; index < size; index++) {
						if(this.isCancelled())
							break;
						
						AudioItem item = this.activity.playlist.getItem(index);
						if(item != null) {
							String address = item.uri;
							isPlaying = isPlaylist;
							isCurrentSoundTrack = item.isSameAs(currentSoundTrack);

							// Only check items that have been downloaded.
							if(this.activity.audioCacheService.isDownloaded(address)) {
								CacheItem cItem = this.activity.audioCacheService.getItem(address);
								CacheItem.CacheState state;
								if(cItem.overwrite) {
									boolean allowed = cellAllowed;
									boolean fileExists = false;
									if(allowed && this.activity.audioCacheService != null) {
										if(cItem.fileName != null) {
											if(cItem.fileName.length() > 0) {
												File file = new File(this.activity.audioCacheService.getCachedPath(cItem.fileName));
												if(file.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if(!fileExists) {
										// Make the item non-offline.
										this.activity.audioCacheService.setItemOverwrite(address, false);
										wasSet = Boolean.valueOf(true);
									}
								}
								else {
									state = cItem.state;
									if(state == CacheItem.CacheState.DOWNLOADED) {
										boolean allowed = cellAllowed;
										boolean fileExists = false;
										if(allowed && this.activity.audioCacheService != null) {
											if(cItem.fileName != null) {
												if(cItem.fileName.length() > 0) {
													File file = new File(this.activity.audioCacheService.getCachedPath(cItem.fileName));
													if(file.exists()) {
														fileExists = true;
													}
												}
											}
										}
										// Check if the file exists.
										if(fileExists) {
											// Set the item as offline if the file still exists.
											this.activity.audioCacheService.setItemOverwrite(address, true);
										}
										else {
											// Set back to no status if the file no longer exists.
											this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
										}
										wasSet = Boolean.valueOf(true);
									}
								}
								
								// After the file checks, queued items are downloaded again when
								// allowed. Items still marked PLAYING or STREAMING are set to
								// STOPPED unless they are this playlist's current track.
								state = cItem.state;
								if(wifiAllowed && state == CacheItem.CacheState.QUEUED) {
									// Queue the download again.
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Marked as playing or streaming, but it is not the current track.
									if(!isPlaying || !isCurrentSoundTrack) {
										this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
										wasSet = Boolean.valueOf(true);
									}
								}
							}
							
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. The continue skips counting a
							// change when the service is neither.
							if(isPlaying && isCurrentSoundTrack) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STREAMING);
									}
									else {
										this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.PLAYING);
									}
								}
								else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.PAUSED);
								}
								else
									continue;
								wasSet = Boolean.valueOf(true);
							}
						}
					}
				}
				else {
					int size = this.activity.playlist.size();
					for(int index = 0; index < size; index++) {
						if(this.isCancelled())
							break;
						
						AudioItem item = this.activity.playlist.getItem(index);
						if(item != null) {
							String address = item.uri;
							// Only check items that have been downloaded.
							if(this.activity.audioCacheService.isDownloaded(address)) {
								CacheItem cItem = this.activity.audioCacheService.getItem(address);
								CacheItem.CacheState state;
								if(cItem.overwrite) {
									boolean allowed = cellAllowed;
									boolean fileExists = false;
									if(allowed && this.activity.audioCacheService != null) {
										if(cItem.fileName != null) {
											if(cItem.fileName.length() > 0) {
												File file = new File(this.activity.audioCacheService.getCachedPath(cItem.fileName));
												if(file.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if(!fileExists) {
										// Make the item non-offline.
										this.activity.audioCacheService.setItemOverwrite(address, false);
										wasSet = Boolean.valueOf(true);
									}
								}
								else {
									state = cItem.state;
									if(state == CacheItem.CacheState.DOWNLOADED) {
										boolean allowed = cellAllowed;
										boolean fileExists = false;
										if(allowed && this.activity.audioCacheService != null) {
											if(cItem.fileName != null) {
												if(cItem.fileName.length() > 0) {
													File file = new File(this.activity.audioCacheService.getCachedPath(cItem.fileName));
													if(file.exists()) {
														fileExists = true;
													}
												}
											}
										}
										// Check if the file exists.
										if(fileExists) {
											// Set the item as offline if the file still exists.
											this.activity.audioCacheService.setItemOverwrite(address, true);
										}
										else {
											// Set back to no status if the file no longer exists.
											this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
										}
										wasSet = Boolean.valueOf(true);
									}
								}
							}
						}
					}
				}
			}
			else if(this.activity.playlist != null) {
				// There is a playlist but there is no cache service.
			}
			
			return wasSet;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Ignored after cancellation. A true result redraws the list so cache badges update.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheStatusChanged = (Boolean)result;
				
			if(!this.isCancelled()) {
				if(cacheStatusChanged != false && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Request code 50 returns from the system write-settings screen. If the grant now exists, the
	 * stored sound type and item resume the ringtone flow; otherwise both pending values are
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
					applyRingtoneWithPermission(this.permissionRequestCode, this.permissionRequestType);
				}
			}
			else {
				this.permissionRequestCode = -1;
				this.permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes 1 to 3 are the sound types used when requesting storage permission, and
	 * permissionRequestType carries the item index. A denial just ends the flow, and the pending
	 * values are cleared after every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.permissionRequestCode = -1;
		this.permissionRequestType = -1;
	}
	
	/**
	 * Cancels any info fetch, stops the blink timer and drops the service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if(this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.trackInfoItem = null;
		
		if(this.blinker != null) {
			this.blinker.stop();
		}
		this.audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Saves the list position and playlist state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		configRetained = false;
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	/**
	 * Expandable playlists are reconciled on return. An EXPANDED status triggers a fresh expand,
	 * and a SAVED status reloads the saved file if it is at most 86,400,000 ms (one day) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	    
	    // Restore playlist.
	    if(this.playlistExpandable) {
		    AdManager.refresh();
		    PlaylistStatus playlistStatus = Radio180601_PlaylistManager.readStatus(this);
		    if(playlistStatus == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    	return;
		    }
		    if(playlistStatus == PlaylistStatus.SAVED) {
		    	loadPlaylistService(86400000L);
		    }
	    }
	}

	/**
	 * Installs an empty playlist built with the current shuffle mode and repeat OFF as the
	 * manager's current playlist, then asks the manager to fill it from the four track arrays and
	 * save it to the JSON file. The result arrives as a PLAYLIST_EXPANDED broadcast, and the
	 * refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.VeldeRel.Radio180601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180601_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio180601/radio_playlist_635337_516441_180601";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio180601_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", com.VeldeRel.R.array.Radio180601_track_files);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", com.VeldeRel.R.array.Radio180601_track_titles);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.VeldeRel.R.array.Radio180601_track_descriptions);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.VeldeRel.R.array.Radio180601_track_types);
		
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180601_playlist.json");
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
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
	 * Marks that a configuration-change instance was retained; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * Saves the pending info item, the last bad stream address, dialog visibility and the track*
     * fields, plus the refresh flags and status text. The scroll offset is read from the live view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
		if(this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(com.VeldeRel.R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        outState.putString("StatusText", this.statusText);
    }
    
	/**
	 * The pair of flags prevents a second bind while one is pending or active. Receivers are
	 * created and registered only when null, and onStop nulls them, so each start registers
	 * exactly one of each. localBroadcastManager comes from onCreate, which runs first.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlaybackSource(this);
		
		// Connect to the service.
		if(this.serviceBound == false && this.serviceStartRequested == false) {
			this.serviceStartRequested = true;
			
			Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(this.cacheServiceBound == false && this.cacheBindRequested == false) {
			this.cacheBindRequested = true;
			bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(this.audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
		    filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
		    filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
		    filter.addAction("com.VeldeRel.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioServiceReceiver = new AudioServiceReceiver();
	    	if(this.audioServiceReceiver != null) {
	    		this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	    	}
		}

		if(this.setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.setRingtoneReceiver = new SetRingtoneReceiver();
	    	if(this.setRingtoneReceiver != null) {
	    		this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
	    	}
		}

		if(this.playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.VeldeRel.Radio180601.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if(this.playlistManagerReceiver != null) {
	    		this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
	    	}
		}

		// Updates the UI with any service already bound. Before the connection arrives, this call
		// has no effect.
		refreshNowPlayingUi();
	}
	
	// Save the playlist through the playlist manager.
	private void savePlaylist() {
		Intent intent = new Intent("com.VeldeRel.Radio180601.PlaylistManager.action.SAVE", null, this, Radio180601_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180601_playlist.json");
		
		// Update static reference to playlist.
		Radio180601_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * A max age of 0 is passed when restoring an info dialog or pending fetch; the one-day value
	 * is used otherwise.
	 */
	private void loadPlaylistService(long maxAge) {
    	Intent intent = new Intent("com.VeldeRel.Radio180601.PlaylistManager.action.LOAD", null, this, Radio180601_PlaylistManager.class);
    	intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180601_playlist.json");
    	intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services, unregisters the three receivers, stops the progress chain and
	 * drops cached views so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	    
		// Save the playlist.
	    if(this.playlistExpandable && Radio180601_PlaylistManager.isSavingOrExpanding(this) == false) {
	    	savePlaylist();
	    }
		
		// Delete asynchronous tasks.
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Disconnect from the service.
		if(this.serviceBound || this.serviceStartRequested) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}
		if(this.cacheServiceBound || this.cacheBindRequested) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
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
		
		if(this.currentTimeView != null)
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		if(this.seekBar != null)
			this.seekBar.removeCallbacks(this.progressUpdater);
		
		this.titleView = null;
		this.seekBar = null;
		
		// Stop the indeterminate progress indicator from showing if we're stopping.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
    
    @Override
    protected void setContentView() {
        setContentView(com.VeldeRel.R.layout.audio_main);
    }
    
    /**
     * Delegates to the shared ThemeChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
    	return themeChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(com.VeldeRel.R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }
    
    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler gets its layout manager before refreshPlaylistList scrolls it. Saved track-info
     * state and auto-play requests are restored before the playlist load, because the load's max
     * age and the auto-play checks depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        boolean didPendingTask = false;

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(com.VeldeRel.R.string.Radio180601_activity_title);
        
    	// Inflate the radio media player layout inside a given root id.
    	ViewStub stub = (ViewStub)findViewById(com.VeldeRel.R.id.music_controls);
        if(stub != null) {
    	    stub.setLayoutResource(com.VeldeRel.R.layout.radio_controls);
    	    stub.setInflatedId(View.NO_ID);
    	    View inflatedMediaPlayer = stub.inflate();
    	    
    	    // A null result hides the stub so no empty controls area remains.
    	    if(inflatedMediaPlayer == null) {
    	    	stub.setVisibility(View.GONE);
    	    }
        }
        if(this.playButton == null) {
        	this.playButton = (ImageButton)findViewById(com.VeldeRel.R.id.play);
        }
        if(this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
        	this.pauseButton = (ImageButton)findViewById(com.VeldeRel.R.id.pause);
        }
        if(this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) {
        	this.stopButton = (ImageButton)findViewById(com.VeldeRel.R.id.stop);
        }
        if(this.stopButton != null) {
        	this.stopButton.setOnClickListener(this);
        }
        
        this.recyclerView = (RecyclerView)findViewById(com.VeldeRel.R.id.recycler);
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        if(defaultColor == -1) {
    	    defaultColor = AppInfo.getAppNameResId(this);
        }

    	// Restores the info dialog and pending-fetch state. A saved pending item marks
    	// didPendingTask, which later forces a fresh playlist load.
    	boolean hadState = savedInstanceState != null;

    	// Restore trackinfo values.
    	if(hadState) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				didPendingTask = true;
			}
			
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
        	this.statusText = savedInstanceState.getString("StatusText");
	    	if(this.statusText != null) {
	    		setTrackTitle(this.statusText);
	    	}

	    	this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
		// If the activity was started from a notification to auto play a specific track.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh launch. For example, a launch from the home screen
		// gives true, while a rotation (saved state) or a launch from a notification gives false.
		this.pendingAutoPlay = (!hadState && !fromNotification);
    	
    	// When the manager is idle, this decides how the playlist is built. Expandable track
    	// arrays go through the manager load, with max age 0 when restoring track info. Otherwise
    	// the playlist is built synchronously from the resource arrays and shown at once.
    	if(!Radio180601_PlaylistManager.isLoadingOrExpanding(this)) {
	        this.playlistExpandable = Playlist.isExpandable(this, com.VeldeRel.R.array.Radio180601_track_types, com.VeldeRel.R.array.Radio180601_track_files);
	        if(this.playlistExpandable) {
	        	// Load the playlist.
	            this.needRefresh = true;
	        	loadPlaylistService(!this.showingTrackInfo && !didPendingTask ? 86400000L : 0L);
	        }
	        else {
		        // Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio180601/radio_playlist_635337_516441_180601";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, com.VeldeRel.R.array.Radio180601_track_files, com.VeldeRel.R.array.Radio180601_track_titles,
						com.VeldeRel.R.array.Radio180601_track_descriptions, com.VeldeRel.R.array.Radio180601_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = this.getClass().getName();
				this.playlist = tracksExpander.build();
				
				refreshPlaylistList();
	        }
    	}
    	else {
			// Only adjust this the very first time.
			if(!hadState) {
		        this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, com.VeldeRel.R.array.Radio180601_track_types, com.VeldeRel.R.array.Radio180601_track_files);
			}
	        
			if(Radio180601_PlaylistManager.isExpanding(this)) {
	        	// If a request is pending, make the progress indicator appear.
				startRefreshAnimation();
        	}
    	}
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if(display != null) {
    		this.lastRotation = display.getRotation();
    	}
    	
    	// Applies theme-derived colors immediately; onToolbarSwatchReady may replace them with
    	// swatch colors later.
    	applyThemeColor(-1);
    }
    
    /**
     * Loads the content ad into the same container again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();

    	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}

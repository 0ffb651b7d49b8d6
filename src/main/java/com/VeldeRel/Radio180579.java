/*
 * Shows a radio playlist and controls a bound audio playback service by sending it start-service
 * intents. onCreate either builds the playlist at once from resource arrays or asks the playlist
 * manager service for a cached or expanded copy; the manager answers with local broadcasts to
 * PlaylistManagerReceiver, which installs the new playlist, hands it to the playback service and
 * updates the adapter. onStart binds the playback and cache services and registers the receivers,
 * and onStop undoes all of it. Playback broadcasts drive the title, time text and play/pause
 * buttons. Track-info lookups start from a progress dialog, and showTrackInfo later replaces it
 * with the info dialog.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's track-click and row
 * context-menu callback, so one instance sees every user action on the list and the controls.
 */
public class Radio180579 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextListener
{
	/**
	 * Each of these receivers is non-null exactly while it is registered: onStart creates and
	 * registers one only when its field is null, and onStop unregisters it and sets the field back
	 * to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled with interruption and cleared in onStop, so a sync that is still running cannot
	 * report into a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	private static boolean enabled = true;

	/**
	 * Always yields "radio_event", because "Radio" is lowercased before the suffix is added.
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Keys under which onSaveInstanceState stores the refresh and expansion flags; onCreate reads
	 * them back only when it receives a saved bundle.
	 */
	static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item in the menu; onCreate sets it whenever
	 * the playlist can be expanded.
	 */
	private boolean needRefreshAction = false;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to start the refresh animation that arrived before the menu item existed;
	 * onCreateOptionsMenu replays it once the item is found, and stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * True when the track arrays describe a playlist that the manager service must expand; it
	 * decides whether onStart/onStop/onRestart load, save or expand through that service.
	 */
	private boolean playlistExpandable = false;

	/**
	 * Set by showTrackInfo and cleared by the info dialog's OK button or cancel; it survives
	 * recreation so that onPrepareDialog refills the dialog only while the user still has it open.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu pick until the
	 * lookup ends, and onPrepareDialog for the progress dialog reads it to pick the kind of
	 * lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; it is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The concatenation yields the key "LastBad7Html" for the saved lastBadHtml value.
	 */
	final static String LAST_BAD_HTML_KEY = "LastBad" + 7 + "Html";

	/**
	 * Vertical scroll offset of the info dialog, read from the live ScrollView when state is saved
	 * and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Compared by hasNewHtml against a live stream's URI: a URI equal to it skips the network
	 * lookup and shows empty stream info. It is volatile so that a write from another thread is
	 * seen on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist this screen shows. When the playback service already holds a matching playlist,
	 * this field is replaced by the service's instance so both share one object.
	 */
	private Playlist playlist;

	/**
	 * File name that the playlist manager service loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Radio180579_playlist.json";

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio180579_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Request code for the system write-settings screen; it comes back through onActivityResult
	 * rather than through the runtime permission callback.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * These three request codes double as the keys that both permission paths turn into sound
	 * types: 1 gives type 1, 2 gives type 2, and 3 gives type 4.
	 */
	private static final  int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

	/**
	 * Hold the request code and the row position while a permission round trip is under way; -1 in
	 * either field means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingPermissionCode =  -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;

	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady
	 * calls again later.
	 */
	private int accentColor = -536870913;
	private int textColor = -536870913;

	/**
	 * playbackBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. onStop unbinds when either is true, so a bind that has not connected
	 * yet is still released.
	 */
	private boolean playbackBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
	 * it.
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility that the next blink tick applies to the time text; the tick then flips the value.
	 */
	private boolean progressBlinkOn = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int toolbarColor;
	/**
	 * -1 means not yet filled; onCreate fills it once from AppInfo.getAppNameResId, and the share
	 * paths later pass it to AppInfo.getAppName to build the fallback text.
	 */
	int defaultToolbarColor = -1;

	/**
	 * Created while the activity is constructed, so it uses the main looper and lets showTrackInfo
	 * and the lookup fallbacks reach the UI from other threads.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Mirrors the last text given to setTrackTitle even when the view is missing; it is saved
	 * across recreation and compared against the no_track string by the receivers.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * Same pair of flags as playbackBound/bindRequested, but for the cache service; onStop unbinds
	 * when either flag is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Obtained in onCreate, before onStart uses it to register all three receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * On connect, stores the service, refreshes the controls and restarts the blink when this
	 * playlist is paused. It then reconciles playlists: an empty service playlist receives ours, a
	 * matching one replaces ours so both share one instance, and an unrelated one is left playing.
	 * Finally any auto-play waiting from launch is started.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			playbackBound = true;
			updatePlaybackUi();
			// The blink signals "paused"; it only starts when the paused playlist is this
			// screen's.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing queued, so this playlist is installed with auto-start
				// off; nothing plays until a track is chosen.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the playlists do not match, the service keeps playing its own playlist
					// and this screen's list is left as it is.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the launch intent wins over the generic "play from the
				// start" flag; both are cleared here so the auto-play fires only once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService keeps its old reference, so later null checks
			// on it still pass until onDestroy drops it.
			playbackBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// Right after binding, the cache service is pointed at the shared cache file and asked
			// to prefetch this screen's own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetchFile("Radio180579_cache.dat");
		}

		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			// The cache dialog reference is dropped together with the binding.
			cacheDialog = null;
		}
	};

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds as
	 * the largest age of copy to accept. The answer arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistCached(long maxAge)
	{
		Intent intent = new Intent("com.VeldeRel.Radio180579.PlaylistManager.action.LOAD", null,
				this, Radio180579_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Managed-dialog ids: the progress dialog (3) starts a lookup, and the info dialog (2) shows
	 * its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * May be reached from a lookup listener off the UI thread, so all view work is posted to the
	 * handler. The task and item are cleared first, which marks the lookup as finished for the
	 * cancel and destroy paths.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo stream)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Identity comparison, so only the very instance returned by
					// StreamInfo.empty() or null means "no stream data"; the dialog then shows the
					// item title alone.
					if (stream == null || stream == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						String streamTitle = stream.getSongTitle();
						// A non-empty stream title is put under the item title with one blank line
						// between them, for example "Station" + separator + separator + "Song".
						if (streamTitle.length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + stream.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online and zero as offline; the status then
						// heads a five-line block of listener counts and bitrate.
						String status = getString(stream.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = status + newline +
							getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, stream.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, stream.maxListeners) + newline +
							getString(R.string.metadata_bitrate, stream.bitrate);
					}
					// Fields this path never fills are set to "" so that values left over from an
					// earlier lookup are hidden, because onPrepareDialog hides every empty
					// section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the stream info that a StreamInfoListener downloaded for the item.
	 */
	void onStreamInfoDownloaded(AudioItem item, StreamInfo stream)
	{
		showTrackInfo(item, stream);
	}

	/**
	 * Ends the wait for track info: the task and its item are done.
	 */
	void afterTrackInfoWait()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fresh track-info fields show from the top of the dialog.
	 */
	void updateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called just before the track info dialog is shown; nothing is left to do by then.
	 */
	void beforeTrackInfoDialog()
	{
	}

	/**
	 * Stores the pending request and asks the user to confirm. On OK it opens the system
	 * write-settings screen for this package, and the outcome returns to onActivityResult with
	 * code 50. Any other button or a cancel clears the pending state.
	 */
	private void requestWriteSettingsPermission( final int requestCode, final int soundType )
	{
		pendingPermissionCode = requestCode;
		pendingRingtoneType = soundType;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI makes the settings screen open on this app's own
						// entry.
						settingsIntent.setData(Uri.parse("package:com.VeldeRel"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * After the write-settings screen closes, the pending row is retried only if the permission is
	 * now granted and both pending fields are still set. setAsSoundWithPermission then checks the
	 * storage permission in turn.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				// Denial clears the pending fields, so no later callback can act on the abandoned
				// row.
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
					{
						setAsSoundWithPermission(pendingPermissionCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		// super is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Maps the permission request code to a sound type (code 3 gives type 4, for example) and
	 * applies it to the row saved in pendingRingtoneType. An empty result array, as from an
	 * interrupted request, is treated as a denial. The pending fields are cleared afterwards for
	 * every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
			case REQUEST_ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int soundType = -1;
					switch (requestCode)
					{
						case REQUEST_RINGTONE_PERMISSION:
							soundType = 1;
							break;

						case REQUEST_NOTIFICATION_SOUND_PERMISSION:
							soundType = 2;
							break;

						case REQUEST_ALARM_SOUND_PERMISSION:
							soundType = 4;
							break;
					}
					setAsSound(pendingRingtoneType, soundType);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Reuses one Toast instance, so repeated calls change its text instead of creating a new toast
	 * each time; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and then stores its enum name under PLAYLIST_MODE. getPlaylistMode reads that value
	 * first, so later playlist builds keep the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a playlist built right afterwards already sees
				// the new mode.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * list position that savePlaybackState stored. It also carries out pending auto-play, but only
	 * when the service is stopped or paused on a different playlist, so a paused track of this
	 * same playlist is not restarted.
	 */
	@SuppressWarnings( "unchecked" )
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		AudioListAdapter adapter = null;
		if (recyclerView.getAdapter() == null)
		{
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180579);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// With no saved position the list opens at row 0.
			int listIndex = preferences.getInt(LISTINDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Example: service paused on this playlist, so samePlaylist is true and no play
				// starts; paused on another playlist, so the requested track starts. Either way
				// the flags are cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist, and stores its name under
	 * REPEAT_MODE in the shared audio preferences; the toast appears only for non-empty text.
	 */
	@SuppressWarnings( "SameParameterValue" )
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * A named file shared by every activity that opens it under this name, unlike getPreferences,
	 * which is private to this activity and holds the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by its which
	 * argument; back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
										  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
									 .setMessage(message)
									 .setPositiveButton(android.R.string.ok, okListener)
									 .setNegativeButton(android.R.string.cancel, okListener)
									 .setOnCancelListener(cancelListener)
									 .create();
		dialog.show();
	}

	private static final String LISTINDEX_KEY = "listIndex";

	/**
	 * -1 means no specific track was requested by the launch intent.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; it asks for track 0
	 * once the service and playlist are both ready.
	 */
	private boolean autoPlayPending;

	/**
	 * Set when the activity hands over a retained instance for a configuration change, and cleared
	 * again on each pause.
	 */
	private boolean retainingInstance;

	@SuppressWarnings( "AccessStaticViaInstance" )
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Must be obtained before onStart, which registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio180579_activity_title);

		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives
			// it.
			controlStub.setInflatedId(-1);
			View controlsView = controlStub.inflate();
			if (controlsView == null)
			{
				// If inflation yields no view, the stub is hidden so that its space collapses.
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The list uses a fixed-size recycler and a vertical linear layout manager;
		// savePlaybackState later reads the first visible row from this layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultToolbarColor == -1)
		{
			defaultToolbarColor = AppInfo.getAppNameResId(this);
		}

		// This local copy is also true when only a lookup was in progress (a saved item), and it
		// makes the cache load below ask for maxAge 0 instead of a day.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(TRACKINFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(TRACKINFO_ITEM_KEY);
			if (trackInfoItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESC_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				// Restores the title text before the playback service has reconnected.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Recreation or a notification launch never triggers auto-play from the start; a
		// notification tap returns to whatever is already playing.
		autoPlayPending = (savedInstanceState == null && ! fromNotification);

		// When the manager service is already loading or expanding, no second request is sent; its
		// broadcast will still reach PlaylistManagerReceiver after onStart registers it.
		if (! Radio180579_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio180579_track_types, R.array.Radio180579_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours, the largest age of cached playlist accepted here;
				// with track info on screen, 0 is passed instead.
				long maxAge = 86400000;
				if (showingTrackInfo)
				{
					maxAge = 0;
				}
				loadPlaylistCached(maxAge);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the resource
				// arrays and shown at once, without involving the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio180579/radio_playlist_635337_516441_180579";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio180579_track_files,
						R.array.Radio180579_track_titles,
						R.array.Radio180579_track_descriptions,
						R.array.Radio180579_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				setupPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are worked out again; on recreation the saved flags
			// restored above are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio180579_track_types, R.array.Radio180579_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restart the refresh animation if the playlist is still expanding.
			if (Radio180579_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its slot; onDelayedAdLoad repeats this later.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take its colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still gets saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * With -1 the accent is a readable colour derived from the toolbar theme's primary colour; any
	 * other value is used directly. The play, pause and stop icons are tinted with it, and the
	 * title and time text take it as their colour.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (textTheme != 0)
			{
				int primaryColor = ThemeUtils.getPrimaryColor(this, textTheme);
				accentColor = ThemeUtils.getReadableColor(primaryColor);
			}
		}
		else
		{
			accentColor = swatchColor;
		}
		textColor = accentColor;
		int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (textTheme != 0)
		{
			int toolbarColor = ThemeUtils.getPrimaryColor(this, textTheme);
			textColor = ThemeUtils.getAccentColor(toolbarColor, accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the local cursor, then looks up the row through the adapter, so it does nothing
	 * further before the adapter exists. With a bound service it installs this playlist and sends
	 * a play intent carrying the index. If the binding has lapsed, the same intent is also used to
	 * bind again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)((AudioListAdapter)adapter).getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached view makes updatePlaybackUi fetch the new now-playing text
				// from the service.
				trackTitleView = null;
				// playbackBound can be false while audioService is still set, after a disconnect,
				// because onServiceDisconnected leaves the reference in place.
				if (! playbackBound)
				{
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * "Playing" here means that the service holds a playlist matching this one, even when it is
	 * paused or stopped; without a service or a playlist the answer is false.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			playing = playlist.matches(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * A true argument is reduced to false when the service is busy with some other playlist. Then
	 * exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying)
		{
			isPlaying = isPlaylistPlaying();
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is refreshed only after
	 * trackTitleView has been dropped; a position of -1 shows "0:00". While playing, it schedules
	 * the one-second progress tick.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeString = "0:00";
				int position = audioService.getPosition();
				if (position != -1)
				{
					timeString = TimeFormatter.format(position);
				}
				setCurrentTimeText(timeString);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing the earlier posting first keeps a single pending tick, however
						// often this method runs.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Looks the view up lazily and ignores the call when the layout has no time view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop by itself. It posts on the seek bar when one is known and on the time view
	 * otherwise. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					String timeString = "0:00";
					if (position != -1)
					{
						timeString = TimeFormatter.format(position);
						seekBar.setProgress(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText(timeString);
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					String timeString = "0:00";
					if (position != -1)
					{
						timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						setCurrentTimeText(timeString);
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Each tick shows or hides the time text. It starts when the state becomes Paused, and the
	 * Preparing, Stopped and Playing states stop it and force the text visible so it never stays
	 * hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				// The value flips after it has been applied; starting from false, the first tick
				// hides the text.
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Dispatches the transport controls by view id. Previous and next go to the service when it
	 * holds this playlist and otherwise only move the local cursor and redraw. Shuffle toggles the
	 * stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick( View view )
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when no playlist
					// exists yet.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// isPlaylistPlaying is only true with a non-null audioService, which guards the
				// dereference on the next line.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The stored preference, not the local playlist field, decides which way the
				// toggle goes.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A missing playlist or missing mode counts as OFF, so the first press selects
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	/**
	 * With the menu item present the action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending flag is cleared even when no menu exists yet, so a later menu creation does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot before the
	 * SAVE intent starts, so the service reads it from there instead of from an extra.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.VeldeRel.Radio180579.PlaylistManager.action.SAVE", null,
				this, Radio180579_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio180579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built with this screen's folder and modes but no tracks,
	 * then sends the resource-array ids so the service fills it in and saves it when done. The
	 * result returns as a PLAYLIST_EXPANDED broadcast, which also stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.VeldeRel.Radio180579.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio180579_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio180579/radio_playlist_635337_516441_180579";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio180579_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180579_track_files);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180579_track_titles);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180579_track_descriptions);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180579_track_types);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Pins share to the toolbar or removes it, and keeps refresh only for expandable playlists. A
	 * refresh animation requested before the menu existed is replayed now that the item can be
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Items left unprocessed fall through to super. The shuffle items change the mode and are
	 * still passed on to super. Share text comes from the service's now-playing text and shareable
	 * URI, else from the local current item, else from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean processed = true;
		int itemId = item.getItemId();
		if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				processed = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				processed = false;
			}
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				processed = false;
			}
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.share)
		{
			String text = "";

			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				// The service's "no track" placeholder is not worth sharing and leaves the text
				// empty.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				if (playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
			}

			// Every share path ends with some text, falling back to "listening to" with the app
			// name.
			if (text.length() == 0)
			{
				int textColor = defaultToolbarColor;
				String appName = AppInfo.getAppName(this, textColor);
				text = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
		}
		else if (itemId == R.id.refresh)
		{
			// The list position and cursor are saved before the playlist is rebuilt through the
			// manager service.
			savePlaybackState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
		}
		else
		{
			processed = false;
		}
		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
			{
				processed = true;
			}
			else
			{
				processed = false;
			}
		}

		return processed;
	}

	/**
	 * Builds the share text from the title, then artist, album and year in brackets, then the
	 * shareable URL. Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)", plus
	 * the path when shareable. With no title the path alone is used. A non-empty result goes
	 * through R.string.listening_to; an empty one stays "", so the callers fall back to the app
	 * name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			StringBuilder sb;
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				s = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					s += " (";
					if (hasArtist)
					{
						// Artist and album give "Song (Band, Album"; a year is then added after
						// another comma.
						s += artist;
						if (hasAlbum)
						{
							s += ", " + album;
						}
						if (hasYear)
						{
							sb = new StringBuilder();
							sb.append(s);
							s = ", ";
							s = sb.append(s).append(year).toString();
						}
					}
					else if (hasAlbum)
					{
						// Album without artist gives "Song (Album" and then ", 1999" when a year
						// exists.
						s += album;
						if (hasYear)
						{
							sb = new StringBuilder();
							sb.append(s);
							s = ", ";
							s = sb.append(s).append(year).toString();
						}
					}
					else if (hasYear)
					{
						// Year alone gives "Song (1999)".
						sb = new StringBuilder();
						s = sb.append(s).append(year).toString();
					}
					s += ")";
				}

				// The URI goes after a space, for example "Song (Band) " followed by the URI.
				if (item.hasShareableUrl())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.uri;
				}
			}
			else
			{
				// Untitled items are shared by their URI alone; an item with neither title nor URI
				// yields "".
				final String path = item.uri;
				if (path != null && path.length() > 0)
				{
					s = item.uri;
				}
			}
		}
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * An active-task reference that is cleared when the cache service disconnects.
	 */
	private ActiveTask cacheDialog;

	/**
	 * Ignores every broadcast while the service holds some other playlist, so playback started
	 * from another screen does not change this one. The state extra must be the name of a
	 * PlaybackState constant. After any state change the list is redrawn so that the row
	 * indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.VeldeRel.extra.STATE");
				intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						// A new track is loading: the title shows the service's text, the pause
						// button appears, and the time text is reset to "0:00" and kept visible.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar is found lazily here, the only place in this receiver that
						// looks it up.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Once stopped, a real title is blanked, while the "no track" text is left
						// in place.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused switches the blink on, and the play button returns.
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Both branches show the broadcast position formatted as time; a missing extra
					// reads as 0 and shows as "0:00".
					int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" label. While stopped with a real title
				// showing, the new text is blanked, matching the Stopped branch above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.VeldeRel.broadcast.ERROR".equals(action))
			{
				String error_message = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
				// Errors replace the title; a broadcast without a message changes nothing.
				if (error_message != null)
				{
					setTrackTitle(error_message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{

		}
	}

	/**
	 * Binds the playback service once per start, guarded by bindRequested, and binds the cache
	 * service, then registers the receivers through the local broadcast manager. The null checks
	 * keep a receiver from being registered twice. The UI refresh at the end is a no-op until the
	 * playback binding connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type 3 is fixed on every intent sent from this screen.
		playerType = PodcastPreferences.getPlaybackSource(this);

		if (! playbackBound)
		{
			if (! bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (! cacheBound)
		{
			cacheBindRequested = true;
			bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
			filter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
			filter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
			filter.addAction("com.VeldeRel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.VeldeRel.Radio180579.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Each pause saves the list position and the playlist cursor, even when the activity is only
	 * briefly obscured.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE says there is no
	 * phone radio.
	 */
	private boolean isPhoneCapable()
	{
		// True if the device has a phone radio.

		boolean result = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible (-1), plus the
	 * player state name and current index when a playlist exists. Nothing is written before the
	 * layout manager exists.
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
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LISTINDEX_KEY, listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Cancels a pending lookup with interruption and stops the blink before super runs, then drops
	 * the service reference so the late callbacks that check it do nothing.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	private static final String TRACKINFO_KEY = "ShowingTrackInfo";

	/**
	 * The item is written only while a lookup is pending. The scroll offset is read from the live
	 * dialog view when it is open, and onCreate defaults it to 0 when absent.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable(TRACKINFO_ITEM_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(TRACKINFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACKINFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACKINFO_DESC_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView, and onPrepareDialog fills
	 * it on each showing; OK and cancel both end showingTrackInfo. The progress dialog is
	 * indeterminate, and cancelling it aborts the lookup and removes the managed dialog.
	 */
	@SuppressWarnings( "ConstantConditions" )
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, okListener)
						.setOnCancelListener(cancelListener)
						.create();
				return dialog;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Without a running task the cancel does nothing more.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progress.setOnCancelListener(listener);
				return progress;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream statistics, description)
	 * shows its heading, divider and text only when its field is non-empty, and a missing title
	 * falls back to the "no title" string. Showing the progress dialog is what starts a lookup.
	 */
	@SuppressWarnings( "ConstantConditions" )
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (text != null)
						{
							text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						text = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (text != null)
							{
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (text != null)
							{
								text.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						text = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (text != null)
							{
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (text != null)
							{
								text.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						text = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (text != null)
							{
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (text != null)
							{
								text.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (text != null)
							{
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (text != null)
							{
								text.setVisibility(View.GONE);
							}
						}
						View descHeading = trackInfoView.findViewById(R.id.description_heading);
						View descLine = trackInfoView.findViewById(R.id.description_line);
						text = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descHeading != null)
							{
								descHeading.setVisibility(View.VISIBLE);
							}
							if (descLine != null)
							{
								descLine.setVisibility(View.VISIBLE);
							}
							if (text != null)
							{
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after the new text has been
									// laid out, because ScrollView clamps scrollTo to its current
									// content height.
									scrollView.post(new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descHeading != null)
							{
								descHeading.setVisibility(View.GONE);
							}
							if (descLine != null)
							{
								descLine.setVisibility(View.GONE);
							}
							if (text != null)
							{
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (trackInfoItem != null)
				{
					// Live streams query stream info unless their URI equals lastBadHtml, in which
					// case empty info is shown at once.
					if (trackInfoItem.type.isLiveStream())
					{
						if (hasNewHtml(trackInfoItem.uri))
						{
							final AudioItem item = trackInfoItem;
							StreamInfoListener listener = new StreamInfoListener(this, item);
							LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
							trackInfoTask = task;
							String[] urls =
									{
											trackInfoItem.uri
									};
							task.execute(urls);
						}
						else
						{
							showTrackInfo(trackInfoItem, StreamInfo.empty());
						}
					}
					else
					{
						final AudioItem item = trackInfoItem;
						TrackInfoListener listener = new TrackInfoListener(this, item);
						// Asset tracks are opened relative to the playlist folder: folder "F" and
						// URI "a.mp3" give "F/a.mp3"; an empty or null folder uses the URI alone.
						if (trackInfoItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String path = item.uri;
								String folder = playlist.folder;
								String filename = (folder != null && ! "".equals(folder)) ? folder + "/" + path : path;
								AssetFileDescriptor fd = getAssets().openFd(filename);
								AssetFileDescriptor[] fds =
										{
												fd
										};
								task.execute(fds);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// a fallback runnable is posted to show what the item itself
								// holds.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							// Other tracks are looked up by their URI through RemoteInfoTask.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							String[] urls =
									{
											trackInfoItem.uri
									};
							task.execute(urls);
						}
					}
				}
				else
				{
					// No pending item, as after a recreation once the lookup has ended: a runnable
					// is posted to clear the track-info state.
					if (handler != null)
					{
						handler.post(new ClearTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Bundle keys for the track-info fields; onSaveInstanceState writes them and onCreate reads
	 * them back.
	 */
	final static String TRACKINFO_ITEM_KEY = "GettingTrackInfo";
	final static String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
	final static String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
	final static String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
	final static String TRACKINFO_YEAR_KEY = "TrackInfoYear";
	final static String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	final static String TRACKINFO_DESC_KEY = "TrackInfoDescription";
	final static String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";

	/**
	 * Only expandable playlists react to a restart: a playlist left EXPANDED is expanded again,
	 * and a SAVED one is reloaded, accepting a copy up to 24 hours old. Any other status leaves
	 * the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio180579_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistCached(86400000);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, releases both bindings and all three receivers, and stops the progress tick. The
	 * cached views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && ! Radio180579_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind that has not connected yet, so the connection is still
		// released.
		if (playbackBound || bindRequested)
		{
			unbindService(playbackConnection);
			playbackBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// With these views dropped, the next updatePlaybackUi looks them up again and refreshes
		// the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override

	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id carries the row position and the group id picks the action (see
	 * onCreateItemContextMenu). Group 6 starts a track-info lookup by showing the progress dialog.
	 * Any group other than the default case ends up reported as handled, whatever its own flag
	 * says; only the default goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int position = menuItem.getItemId();
		if (position != -1)
		{
			int group = menuItem.getGroupId();
			// Group 6 shows the track info.
			if (group != 6)
			{
				switch (group)
				{
					case 1: // set as ringtone
						// Ringtone, notification and alarm follow one pattern: they need the
						// matching allowed flag, then system write-settings access, then the
						// storage permission.
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								setAsSoundWithPermission(REQUEST_RINGTONE_PERMISSION, position);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
							}
							handled = true;
						}
						break;

					case 2: // set as notification sound
						if (notificationSoundAllowed)
						{
							if (canWriteSettings())
							{
								setAsSoundWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
							}
							handled = true;
						}
						break;

					case 3: // set as alarm sound
						if (alarmSoundAllowed)
						{
							if (canWriteSettings())
							{
								setAsSoundWithPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
							}
							handled = true;
						}
						break;

					// Groups 14 and 15 both play the row.
					case 14: // play
					case 15:
						playTrack(position);
						buildEventName();
						getActivityTitleForAnalytics();
						handled = true;
						break;

					case 16: // pause
						if (audioService != null)
						{
							// Pause and stop act only when the row is the current track of this
							// playlist in the service.
							if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								handled = true;
							}
						}
						break;

					case 17: // stop
						if (audioService != null)
						{
							if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								handled = true;
							}
						}
						break;

					case 18: // reset position
						// On the current track the service rewinds and the cached progress is
						// zeroed; any other row only has its cached progress zeroed, which needs a
						// bound cache service.
						if (audioService != null && playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.resetTrack();
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								}
								handled = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								handled = true;
							}
							if (handled)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 4: // share
						// Sharing a row uses the same text builder as the toolbar share, falling
						// back to the app name.
						if (shareAllowed)
						{
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(position);
								if (item != null)
								{
									String text = buildNowPlayingText(item);
									intent = null;
									if (text.length() == 0)
									{
										int textColor = defaultToolbarColor;
										String appName = AppInfo.getAppName(this, textColor);
										text = getString(R.string.listening_to, appName);
									}
									intent = new Intent();
									intent.setAction(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null)
							{
								startActivity(intent);
							}
							handled = true;
						}
						break;

					case 12: // download
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								// Only downloadable, non-live items are fetched. A bound cache
								// service is called directly; otherwise a DOWNLOAD intent with
								// autoplay off starts it.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(item.uri);
										handled = true;
									}
									else
									{
										Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
										intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
										startService(intent);
										handled = true;
									}
								}
							}
						}
						break;

					case 13: // cancel download
						// Cancelling needs the bound cache service; there is no intent path for
						// it.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
								handled = true;
							}
						}
						break;

					case 19: // delete download
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(item.uri);
									handled = true;
								}
								else
								{
									// Without a binding the delete goes through a DELETE intent to
									// the cache service.
									Intent intent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
									startService(intent);
									handled = true;
								}
							}
						}
						break;

					// Builds a PLAY intent for this row and wraps it in a PendingIntent that the
					// cache service fires after the download finishes. A LOAD PendingIntent for
					// the saved playlist file travels with it.
					case 11: // download and play
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									// PendingIntent equality ignores extras, so each wrapper gets
									// its own request code from NotificationIds.next() to keep it
									// from being merged with an earlier one.
									int requestCode = NotificationIds.next();
									Playlist list = playlist;
									String title = item.title;

									Intent intent = new Intent("com.VeldeRel.audio.action.PLAY", null,
											this, AudioService.class);
									intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", position);
									intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
									if (list != null)
									{
										intent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", list.id);
									}
									String prefix = Radio180579_PlaylistManager.getPrefix();
									intent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", prefix);
									if (title != null && ! title.isEmpty())
									{
										intent.putExtra("com.VeldeRel.extra.TITLE", title);
									}

									Intent loadIntent = Radio180579_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
									PendingIntent loadPendingIntent = PendingIntent.getService(this,
											NotificationIds.next(), loadIntent, 0);

									intent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
									if (playPendingIntent != null)
									{
										if (audioCacheService != null)
										{
											audioCacheService.downloadFileI(item.uri, false, true,
													playPendingIntent);
										}
										else
										{
											Intent downloadIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.VeldeRel.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(downloadIntent);
										}
										buildEventName();
										getActivityTitleForAnalytics();
										handled = true;
									}
									else
									{
										// A null PendingIntent ends the action with an error toast
										// and no download.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(menuItem);
				}
			}
			else
			{
				// Group 6: the row becomes the pending lookup item, and onPrepareDialog for the
				// progress dialog starts the lookup.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Registered for the ringtone-set and error broadcasts; it tells the two actions apart and
	 * takes no further action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.VeldeRel.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service already holds this very playlist, the position repair is
				// skipped and only the state is copied.
				Playlist.initialize();
				if (! servicePlaylist.isEqualTo(playlist))
				{
					// A service playlist that does not match the new one is left playing untouched
					// and is not replaced.
					if (! servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is searched for in the new playlist, first as an
					// item and then by its URI; a miss gives -1, and only a valid index is
					// applied.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 ||
							! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							position = newPlaylist.indexOf(track);
							if (position == -1)
							{
								position = newPlaylist.indexOf(track.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// With no playlist in the service yet, the new one is handed over directly without any
			// position repair.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist with repeat forced OFF and the
	 * stored shuffle mode, hand it to the service, and rebuild the adapter. LOADED also saves it
	 * and refreshes the controls, NOT_LOADED falls back to expanding, and an ERROR broadcast stops
	 * the refresh animation only for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because it compares the
				// service's playlist with the old one.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist newPlaylist = Radio180579_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					// A loaded playlist is saved back at once through the manager.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Could not load playlist. Expand as normal.
				expandPlaylist();
			}
			else if ("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio180579_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.VeldeRel.Radio180579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.VeldeRel.Radio180579.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * A real swatch colour becomes the background of the control bar. The text colour then goes to
	 * applyToolbarColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Adds one item per allowed action, each with the row position as its item id so that
	 * onContextItemSelected can recover the row; the ringtone item also needs a phone radio.
	 * Positions outside the playlist produce an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Records the pending request, then asks for storage permission, with an explanation dialog
	 * when the system advises one; the answer arrives in onRequestPermissionsResult with the same
	 * code. With permission already granted, the code is mapped to a sound type (3 gives 4) and
	 * applied at once. An unknown code does nothing.
	 */
	private void setAsSoundWithPermission( int requestCode, int position )
	{
		pendingPermissionCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio180579.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			int soundType = -1;
			switch (requestCode)
			{
				case REQUEST_RINGTONE_PERMISSION:
					soundType = 1;
					break;

				case REQUEST_NOTIFICATION_SOUND_PERMISSION:
					soundType = 2;
					break;

				case REQUEST_ALARM_SOUND_PERMISSION:
					soundType = 4;
					break;
			}
			if (soundType != -1)
			{
				setAsSound(position, soundType);
			}
			pendingPermissionCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Below Android M there is no separate write-settings grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Types 1, 2 and 4 name ringtone, notification and alarm; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId = -1;
		switch (soundType)
		{
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Needs mounted external storage, a valid row, a non-live item and, for ringtone type 1 only,
	 * a phone radio. It then passes the item, the playlist folder and the type to
	 * SetRingtoneService, and each failure shows a specific toast instead.
	 */
	private void setAsSound( int position, int soundType )
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (isPhoneCapable() || soundType != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
							intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// The live-stream message names the sound type, so a type outside 1, 2 and
						// 4 would throw here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it checks for
	 * the cached file on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Runs off the UI thread, comparing every playlist row's cache entry with the playback service
	 * and correcting overwrite and play-state flags; it returns whether anything changed. The
	 * activity field must be set before execute, and onPostExecute redraws the list only after a
	 * change when the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio180579 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean onWifi = NetworkPolicy.isStorageAvailable();
				boolean downloadOnWifi = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item stands in as current,
					// so no row matches it.
					AudioItem currentTrack = isPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							// For downloaded entries, an overwrite flag is cleared unless both the
							// storage check and the file check pass. A DOWNLOADED entry is either
							// flagged for overwrite or reset to NONE.
							if (activity.audioCacheService.isDownloaded(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.overwrite)
								{
									if (! (onWifi && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemOverwrite(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemOverwrite(path, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued entries start downloading when the network policy allows
								// it, limited to downloadable non-live items.
								if (downloadOnWifi && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING ||
												 itemState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on a row that is not the current
									// track of this playlist is reset to STOPPED.
									if (! isPlaying || ! isCurrentTrack)
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's cache state then mirrors the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (isPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the overwrite and downloaded reconciliation
					// runs.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;

							if (activity.audioCacheService.isDownloaded(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.overwrite)
								{
									if (! (onWifi && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemOverwrite(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemOverwrite(path, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// The flag is boxed because the raw AsyncTask hands onPostExecute an Object.
			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute( Object param )
		{
			final Boolean changed = (Boolean)param;
			if (! isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The stored preference wins, then the local playlist's mode, then the service's mode, then
	 * SEQUENTIAL. A stored value must be the name of a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
}

/*
 * Activity that lists a radio playlist, plays it through a bound AudioService, and downloads or
 * caches tracks through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays in onCreate or requested from Radio180588_PlaylistManager, which answers through
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop reverses all of it. Button clicks and context-menu choices send action
 * intents to the services, and their broadcasts update the title, time label, seekbar and list.
 * The playlist, audioService and audioCacheService fields, the trackInfo* fields and the two
 * pending-ringtone fields are shared by many methods and lifecycle callbacks. A sound can only be
 * set after the WRITE_SETTINGS check and then the storage permission check have both passed, in
 * that order.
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

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * item-context-menu listener for AudioListAdapter; updateListView passes this for all three roles
 * when it creates the adapter.
 */
public class Radio180588 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.ItemContextListener
{
	/**
	 * Holds -1 until onCreate replaces it with AppInfo.getAppNameResId(this); the share paths pass
	 * it to AppInfo.getAppName when they need fallback text.
	 */
	int defaultAccentColor = -1;

	private static boolean ready = true;

	/** Theme-related constant */
	private static final String MATERIAL = "material";

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the MATERIAL theme.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();

	/** Name of the file the playlist is saved to */
	private static final String Radio180588_FILENAME = "Radio180588_playlist.json";

	/** Path of the playlist inside the assets */
	private static final String Radio180588_PLAYLIST_URI = "Radio180588/radio_playlist_635337_516441_180588";

	/** Dialog ids */
	private static final int SHOW_DIALOG_ID = 2;
	/**
	 * METADATA_ID is an indeterminate progress dialog, and onPrepareDialog starts the task that
	 * reads track info; SHOW_DIALOG_ID is the dialog that then displays the result.
	 */
	private static final int METADATA_ID = 3;

	/** Request code used when asking for the WRITE_SETTINGS permission */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed to the PlaylistManager load action as
	 * the maximum age of the saved playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * ContextMenu GroupIds
	 */
	private static final int RINGTONE_GROUPID = 1;
	/**
	 * Each context-menu item carries one of these as its group id and the list position as its
	 * item id. The three sound ids are also used as request codes for the storage permission,
	 * which is why onRequestPermissionsResult can switch on them.
	 */
	private static final int NOTIFICATION_SOUND_GROUPID = 2;
	private static final int ALARM_SOUND_GROUPID = 3;
	private static final int SHARE_GROUPID = 4;
	private static final int INFO_GROUPID = 6;
	/**
	 * The download, track and delete groups are handled in onContextItemSelected, but
	 * onCreateItemContextMenu only adds the info, ringtone, notification, alarm and share items.
	 */
	private static final int DOWNLOAD_CACHE_GROUPID = 11;
	private static final int DOWNLOAD_NOCACHE_GROUPID = 12;
	private static final int DOWNLOAD_CANCEL_GROUPID = 13;
	private static final int TRACK_PLAY_GROUPID = 14;
	private static final int TRACK_REPLAY_GROUPID = 15;
	private static final int TRACK_PAUSE_GROUPID = 16;
	private static final int TRACK_STOP_GROUPID = 17;
	private static final int TRACK_RESET_GROUPID = 18;
	private static final int DOWNLOAD_DELETE_GROUPID = 19;

	/** Track Info dialog data */
    View trackInfoView;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState and restored in onCreate;
     * onPrepareDialog scrolls back to it, and each new info display resets it to 0.
     */
    int trackInfoScrollY;
	/**
	 * The trackInfo* strings are written by fillTrackInfo or by the TrackInfoCallback and read by
	 * onPrepareDialog; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(METADATA_ID), read by
	 * onPrepareDialog, and saved as a parcelable so a recreated activity knows a lookup was in
	 * progress.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last stream whose info lookup reported code -1 or -3. isNotLastFailed compares
	 * against it so that stream is not queried again; volatile makes a write from another thread
	 * visible to the UI thread.
	 */
	volatile String lastFailedUrl;

	/** Ringtone type to set (if any) still pending permission grant */
	private int pendingRingtoneType = -1;
	/** Position of item in list to set as ringtone */
	private int pendingItemIndex = -1;

	/** Whether the playlist can be expanded by the PlaylistManager */
	private boolean playlistExpandable;

	/** Whether to automatically play the playlist's first track at startup */
	private boolean autoPlayOnStart;

	/** Whether we are retaining the configuration or not */
	private boolean retainingConfig;

	/** RecyclerView holding our playlist */
	protected RecyclerView recyclerView;

	/** RecyclerView layout manager */
	protected LinearLayoutManager layoutManager;

	/** The refresh item of the options menu */
	private MenuItem refreshMenuItem;

	/** Whether to start progress animation when menu becomes available or not */
	private boolean startProgressWhenReady;

	/** Whether to display a progress/refresh action or not */
	private boolean needRefreshAction;

    /** Whether we are currently showing track info or not */
    boolean showingTrackInfo;

	/** Currently loaded playlist */
	private Playlist playlist;

	/**
	 * Cleared to null when the cache service disconnects.
	 */
	private ActiveTask serviceCallback;

	/** GUI elements that must be recreated on Activity creation */
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily with findViewById and cached. onStop nulls trackTitleView and
	 * seekBar so they are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
    /**
     * The play, pause and stop buttons are wired to onClick in onCreate; updatePlayPauseButtons
     * shows either play or pause, never both.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/** Where the player gets audio from */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/** Toast reused for status messages */
	private Toast toast = null;

	/** Primary color: either the passed-in color or the one read from the theme */
	private int primaryColor = -536870913;

	/** Secondary color */
	private int secondaryColor = -536870913;

	/** Background color of the controls bar */
	private int toolbarColor;

	/** Text shown in the track title view */
	private String statusText;

	/** Audio service: provides playback services, with notification, and continues when activity is closed */
	private AudioService audioService;

	/** Receives playback state and GUI change messages from AudioService */
	private AudioServiceReceiver audioServiceReceiver;

	/** Whether we are bound to AudioCacheService */
	private boolean cacheServiceBound;

	/** Audio cache service: provides playlist track caching and download capabilities */
	private AudioCacheService audioCacheService;

	/** Receives ringtone set messages from SetRingtoneService */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**  Receives Playlist load/save messages from PlaylistManager */
	private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager: used to receive messages from other components */
    private LocalBroadcastManager localBroadcastManager;

	/** Whether AudioService is bound */
	private boolean serviceBound = false;

	/** Whether binding to AudioService has been requested */
	private boolean serviceStartRequested = false;

	/** Whether to display a 'ringtone' item in the context menu or not */
	private boolean ringtoneMenuEnabled = false;

	/** Whether to display a 'notification sound item' item in the context menu or not */
	private boolean notificationMenuEnabled = false;

	/** Whether to display an 'alarm sound' item in the context menu or not */
	private boolean alarmMenuEnabled = false;

	/** Whether to display a 'share' item in the context menu or not */
	private boolean shareMenuEnabled = true;

	/** Whether to show the 'share' item in the actionbar/toolbar or not */
	private boolean showShareAction = true;

    /** Current visibility state of the blinking time label */
    boolean blinkVisible = false;

	/** Handler used to post work to the UI thread */
	private final Handler handler = new Handler();

	/** Asynch. task updating the cache state of the playlist items */
	private PlaylistCacheTask cacheUpdateTask;

	/**
	 * Display rotation read in onCreate; stays -1 if the window manager returns no display.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * and reset by whichever of onServiceConnected or updateListView first has both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the bindService calls in onStart or playTrack complete; it reconciles this
	 * activity's playlist with whatever the service is already playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder is cast to ServiceBinder and its serviceRef unwrapped; the audioService
			// null checks below cover the case where that yields null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			// Update the playback GUI now: now we have a reference to AudioService
			updatePlaybackUi();
			// If our playlist is paused make the time label blink
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// When the playlist is still loading asynchronously, playlist is null here and
			// PlaylistManagerReceiver does the same syncing once the playlist arrives.
			if (playlist != null && audioService != null)
			{
				// There is an audio service: get the playlist it's playing back, if any
				Playlist p = audioService.getPlaylist();
				// If the service holds a non-empty playlist, ours is replaced by the service's
				// instance only when they match, so the current index and player state are shared;
				// a non-matching playlist is left playing untouched.
				if (p != null && p.size() != 0)
				{
					// Check if they are the same playlist
					if (playlist.matches(p))
					{
						// It's the same playlist: take over its state
						playlist = p;
						// Every hand-off in this class sets playerType to 3, and the same value
						// travels in the PLAYER_TYPE intent extras.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
						if (a != null)
						{
							a.setPlaylist(p);
						}
					}
				}
				else
				{
					// Audio Service has no playlist: hand it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit track from the intent takes priority over autoPlayOnStart. Both are
				// cleared so that a later updateListView does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				// Fresh launch with no requested track: start from the first track.
				if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Bound in onStart; the returned bindService result is stored in cacheServiceBound right away,
	 * and this callback sets it again on connection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetchFile("Radio180588_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing the flag prevents onStop from unbinding a connection that the system has
			// already dropped.
			cacheServiceBound = false;
			serviceCallback = null;
		}
	};

    /** Used for blinking the time label of the audio player */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the label between visible and invisible, so two ticks make one
            // blink; stopBlinking stops the timer and forces VISIBLE so the label never stays
            // hidden.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/** Updates the seekbar and time label once a second while playing */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Self-rescheduling runnable: it reposts itself every 1000 ms only while the service
			// reports playing, so the chain ends by itself on pause or stop. It posts through the
			// seekbar when there is one, otherwise through the time view; onStop removes it from
			// both.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Post the next update
						seekBar.postDelayed(positionUpdater, 1000L);
					}
					return;
				}
				// We have a service but no seekbar: only show the position
				int time = audioService.getPosition();
				if (time != -1)
				{
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					// Post the next update
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Obtain the name of the event for Analytics purposes.
	 */
	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" with only the fields that are present. For example,
	 * title "Song", no artist, album "B", year "2001" gives "Song (B, 2001)", plus " " and the uri
	 * when the item has a shareable URL. With no title the uri alone is used. The text is wrapped
	 * in R.string.listening_to, or "" when nothing is available.
	 */
	private String formatNowPlaying(AudioItem currentItem)
	{
		/*
		 * Build "title (artist, album, year)" from the non-empty fields of the item
		 */
		String trackInfo = "";
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0)
		{
			String artist = currentItem.artist, album = currentItem.album, year = currentItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			trackInfo = currentItem.title;
			// The parentheses are added only when at least one of the three fields is non-empty,
			// and ", " goes only between fields that are present.
			if (hasArtist || hasAlbum || hasYear)
			{
				trackInfo += " (";

				if (hasArtist)
				{
					trackInfo += (artist);
					if (hasAlbum)
					{
						trackInfo += ", ";
						trackInfo += (album);
					}

					if (hasYear)
					{
						trackInfo += ", ";
						trackInfo += (year);
					}
				}
				else if (hasAlbum)
				{
					trackInfo += (album);
					if (hasYear)
					{
						trackInfo += ", ";
						trackInfo += (year);
					}
				}
				else if (hasYear)
				{
					trackInfo += (year);
				}
				trackInfo += ")";
			}
			// Append the item's URI when it is to be shared
			if (currentItem.hasShareableUrl())
			{
				// The space separator is needed because trackInfo already holds at least the title
				// here.
				if (trackInfo.length() > 0)
				{
					trackInfo += " ";
				}
				trackInfo += currentItem.uri;
			}
		}
		// No title: use the URI
		else if (currentItem != null && currentItem.uri != null && currentItem.uri.length() > 0)
		{
			// Without a title the uri is used without parentheses and without the shareable check.
			trackInfo = currentItem.uri;
		}

		// An empty trackInfo yields "", so the callers fall back to the app name.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	/**
	 * Sets the sound for the passed-in request type, asking for the storage permission first if needed.
	 *
	 * @param requestType  One of RINGTONE_GROUPID, NOTIFICATION_SOUND_GROUPID or ALARM_SOUND_GROUPID
	 * @param position  Position of item in list
	 */
	private void setSoundForType(int requestType, int position)
	{
		// The pending values are stored before any permission request, because the request
		// completes asynchronously and onRequestPermissionsResult reads pendingItemIndex back.
		pendingRingtoneType = requestType;
		pendingItemIndex = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the user confirms first. showConfirmDialog gives
			// this one listener to both buttons, so the switch tells OK from Cancel.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								// Only BUTTON_POSITIVE goes on to the system request, using the
								// stored type as the request code; every other outcome clears the
								// pending values.
								switch (id)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// The Yes button requests permission from the user explicitly
										ActivityCompat.requestPermissions(Radio180588.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
										return;
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// No rationale needed: ask directly. The group id is the request code, and
			// onRequestPermissionsResult maps it back to a RingtoneManager type.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			return;
		}
		// Permission already granted: the group id is mapped to RingtoneManager.TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM and the sound is set now, so the pending values are
		// cleared right after.
		switch (requestType)
		{
			case RINGTONE_GROUPID:
				setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_GROUPID:
				setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_GROUPID:
				setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks PlaylistManager to load the saved playlist file with the given maximum age. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and NOT_LOADED
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent loadIntent = new Intent("com.VeldeRel.Radio180588.PlaylistManager.action.LOAD", null, this, Radio180588_PlaylistManager.class);
		loadIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", Radio180588_FILENAME);
		loadIntent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Shows the track info dialog for the passed-in item with the passed-in stream information.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
        // Called by the stream-info listener and by the fallbacks in onPrepareDialog. The task
        // state is cleared at once, and the dialog work is posted to the handler created on the
        // activity's thread, so the dialog calls run on that looper.
        metadataTask = null;
        pendingAudioItem = null;
		if (handler != null)
		{
			// Order matters: the progress dialog is removed, the fields are filled, and then
			// SHOW_DIALOG_ID is shown, so onPrepareDialog reads the new values.
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(METADATA_ID);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(SHOW_DIALOG_ID);
						isNotLastFailed(item.uri);
					}
				});
		}
	}

	/**
	 * Fills the track info dialog data from the item and its stream information.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		final String newline = System.getProperty("line.separator");
		// The != is a reference comparison with what StreamInfo.empty() returns; that object, or
		// null, means no stream info, and only the item title is shown.
		if (info != null && info != StreamInfo.empty())
		{
			// Title plus two line separators plus the current song title when the stream reports
			// one, for example "My Radio", blank line, "Current Song".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// Five lines: online or offline status (from a non-zero status), current and unique
			// listeners, peak, maximum and bitrate, each taken from string resources with the
			// stream's numbers.
			trackInfoShoutcast = getString(
					info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					newline +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					newline +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					newline +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					newline +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams have no file tags, so artist, album and year are blanked and onPrepareDialog
		// hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Sets the shuffle mode of our playlist and of the audio service's playlist, and remembers it.
	 *
	 * @param shuffleMode  New shuffle mode for the playlist
	 * @param message  Message to show in a Toast, or null if there is no message to show
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Both our playlist and the service's playlist are updated, because they can be different
		// objects when the service plays another playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
		}
		// The name is stored under "PLAYLIST_MODE", which getShuffleMode reads before any playlist
		// value, so the choice survives restarts and is used by new expansions.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service is updated through setRepeatMode, our playlist
	 * directly, and the mode is stored under "REPEAT_MODE"; a null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same listener is attached to both buttons, so callers must switch on the button id; the
	 * cancel listener covers dismissal with back or a touch outside the dialog.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelClickListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelClickListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when the service is playing and its playlist matches ours; while
		// another playlist plays, this screen shows play.
		boolean useService = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (useService)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
		{
			if (useService)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns whether the cache file with the passed-in name exists.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise it
		// checks whether the file at the service's cached path exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Determines whether the passed-in filePath is not null and not the one that failed last.
	 *
	 * @param filePath  Path of the audio item
	 * @return <code>true</code> if the path is set and differs from lastFailedUrl
	 */
	private boolean isNotLastFailed(String filePath)
	{
		// With lastFailedUrl still null, any non-null path passes.
		return filePath != null && (!filePath.equals(lastFailedUrl));
	}

	/**
	 * Asks for WRITE_SETTINGS permission
	 */
	private void requestWriteSettings(int requestType, int position)
	{
		// Stores the pending request and opens the system WRITE_SETTINGS screen for this package.
		// onActivityResult gets REQUEST_WRITE_SETTINGS, checks canWriteSettings again and resumes
		// through setSoundForType.
		pendingRingtoneType = requestType;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The Yes button opens the system settings screen for this app
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package name is hard-coded into the URI given to the
								// settings screen.
								intent.setData(Uri.parse("package:com.VeldeRel"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							}
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Brings the passed-in playlist in line with the audio service's playlist and hands it to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service. When the service holds a different playlist it first
		// carries over the current track, so the list highlights what is playing. A service
		// playlist that differs and does not match newPlaylist is left alone and the method
		// returns.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.initialize();
				// isEqualTo is called with the playlist field; the shown callers assign
				// newPlaylist to that field first, so this asks whether the service already holds
				// the same object.
				if (!audioServicePlaylist.isEqualTo((Object) playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's current index is trusted only if the item at that index is the
					// item the service is playing. For example, index 4 pointing at a different
					// item makes the code search newPlaylist, first by item and then by uri, and
					// use whatever it finds, such as 2.
					int selectedIndex = audioServicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							selectedIndex = newPlaylist.indexOf(currentTrack);
							if (selectedIndex == -1)
							{
								selectedIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else
						{
							selectedIndex = -1;
						}
					}
					// An index of -1, or one that newPlaylist rejects, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(selectedIndex))
					{
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The player state is copied only when the service had a playlist; without one the
				// new playlist is handed over as it is.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message updates that toast instead of
	 * creating another; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means use the text color of the toolbar theme. Play, pause and stop are tinted with
	 * SRC_IN, which keeps each icon's shape but replaces its color, and the title and time labels
	 * get the same color.
	 */
	private void applyThemeColor(int color)
	{
		// Set our primary color
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			this.primaryColor = color;
		}
		// secondaryColor starts as primaryColor and is replaced with the toolbar theme's accent,
		// with primaryColor passed as the fallback.
		this.secondaryColor = this.primaryColor;
		int baseColorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (baseColorId != 0)
		{
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, baseColorId), this.primaryColor);
		}
		// Tint the images directly
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets an audio list item as the Ringtone, Notification or Alarm sound, as indicated.
	 *
	 * @param position  Position of item in list
	 * @param soundType  Sound type: one of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setRingtoneForItem(int position, int soundType)
	{
		// Checks, in order: external storage mounted, a playlist present, a valid position, not a
		// live stream, then telephony for TYPE_RINGTONE only. Each failure shows its own long
		// toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone can only be set on a device with telephony
					if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						// The work is done by SetRingtoneService, which gets the item, the
						// playlist folder and the sound type; its RINGTONE_SET and ERROR
						// broadcasts are registered for SetRingtoneReceiver in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Displays the passed-in String as current time in the current time textview.
	 *
	 * @param currentTime  String to display as the current time
	 */
	private void setTimeText(String currentTime)
	{
		// Lazy lookup so the method works before onCreate has cached the view and after onStop has
		// dropped it.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Plays the track at the passed-in index of the playlist
	 *
	 * @param trackIndex  Index of track in list
	 */
	private void playTrack(int trackIndex)
	{
		// Selects the track in our playlist, then asks the adapter for the item, so an index the
		// adapter cannot resolve plays nothing.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem a = null;
		if (adapter != null)
		{
			a = (AudioItem) adapter.getItem(trackIndex);
		}
		// Only attempt to play a properly selected AudioItem
		if (a != null && audioService != null)
		{
			// The playlist is handed over before the play intent so the service resolves
			// TRACK_INDEX against this playlist; startService keeps playback running after the
			// activity unbinds.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi set the title from the
			// service's now-playing text.
			trackTitleView = null;
			// To manage the service's notification player we need a connected AudioService
			if (!serviceBound)
			{
				// If not yet bound, bind with the same intent; serviceStartRequested makes onStop
				// unbind even if the connection has not completed, and onServiceConnected
				// refreshes the UI.
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Displays the passed-in String in the track title textview.
	 *
	 * @param title  String to show as the current statusText
	 */
	private void setTrackTitle(String title)
	{
		// statusText is saved in onSaveInstanceState and compared against R.string.no_track by the
		// receivers, so it is kept even when the view is missing.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns the display name of the passed-in RingtoneManager sound type.
	 *
	 * @param type  One of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return Display name of the sound type
	 */
	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, and every caller passes one of the three.
		int value;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				value = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				value = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				value = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(value);
	}

	/**
	 * Asks the PlaylistManager to expand the playlist from the resources and save it.
	 */
	private void expandPlaylist()
	{
		// Expansion needs an empty seed playlist that carries settings, which is stored statically
		// in PlaylistManager before startService; the service expands it from the resource arrays
		// named in the extras and saves it because SAVE_AFTER_EXPANDING is true.
		Intent expandIntent = new Intent("com.VeldeRel.Radio180588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180588_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = Radio180588_PLAYLIST_URI;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The shuffle mode comes from preferences, so a user's choice is kept, while repeat always
		// restarts as OFF.
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio180588_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180588_track_files);
		expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180588_track_titles);
		expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180588_track_descriptions);
		expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180588_track_types);
		expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", Radio180588_FILENAME);
		expandIntent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Updates the RecyclerView from the current playlist, and autoplays if requested.
	 */
	private void updateListView()
	{
		// Does nothing before onCreate has found the RecyclerView.
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once with this activity as its track, context and item listener;
		// later calls only swap in the new playlist so the view keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180588));
		}
		else
		{
			AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
			if (a != null)
			{
				a.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		SharedPreferences audioPreferences = getPreferences(Context.MODE_PRIVATE);
		// The scroll index comes from the activity's own preferences (getPreferences), not the
		// shared audio preferences file; saveListState writes it there.
		if (audioPreferences != null)
		{
			int listIndex = audioPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			// Check whether we are supposed to autoplay a track
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist. A service paused on our playlist keeps its
				// paused track instead of jumping.
				if ((audioService.isStopped()) || audioService.isPaused() && !isCurrent)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) || audioService.isPaused() && !isCurrent)
				{
					playTrack(0);
				}
			}
			// autoPlayOnStart is cleared whenever both playlist and service exist, even if the
			// service was busy and nothing played, so autoplay is tried only once.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Preferences file shared under a fixed name; it stores PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.VeldeRel.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Order of precedence: the stored preference, then our playlist, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String mode = preferences.getString("PLAYLIST_MODE", null);
			if (mode != null)
			{
				// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
				// constant.
				shuffleMode = Playlist.ShuffleMode.valueOf(mode);
			}
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playlist's state and current track.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, and that is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The player state name and current index are stored with the scroll
						// index; updateListView reads only "listIndex" back.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// Despite the name, this only checks that the service's playlist matches ours; it is true
		// while paused or stopped too.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stops the blinking of the time label and leaves it visible.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			// Forcing VISIBLE matters because the timer may stop while the label is in its hidden
			// phase.
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns whether the device user has granted Settings write permission or not.
	 *
	 * @return <code>true</code> if it's already been granted, <code>false</code> otherwise
	 */
	private boolean canWriteSettings()
	{
		// From API 23, WRITE_SETTINGS needs an explicit user grant; earlier versions grant it with
		// the install.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns whether the device has telephony (ringtone support) or not.
	 *
	 * @return <code>true</code> if there is no TelephonyManager or the phone type is not NONE
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables
		// ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the refresh progress animation, or remembers to start it once the menu item exists.
	 */
	private void startRefreshAnimation()
	{
		// Expanding the refresh action view shows the progress; if the menu has not been created
		// yet, the flag makes onCreateOptionsMenu start it, and the flag is kept across
		// recreation.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The flag is saved as "StartProgressWhenActionReady" in onSaveInstanceState.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Resets the seekbar and the time label.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Stops the refresh progress animation.
	 */
	private void stopRefreshAnimation()
	{
		// Clears the pending flag even when there is no menu item, so a later menu creation does
		// not restart the animation.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Does nothing unless the service is bound and playing back our playlist, so another
		// activity's playback never overwrites this UI.
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				// The title is set only when the view is not cached, which happens after playTrack
				// or onStop cleared it; otherwise the NOW_PLAYING_TEXT broadcast keeps it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single updater chain running even when this
                    // method is called repeatedly.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
			}
			else
			{
				setTimeText("0:00");
			}
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// Same static hand-off as expandPlaylist: the playlist to save is stored in
		// PlaylistManager, then the SAVE action names the file.
		Intent saveIntent = new Intent("com.VeldeRel.Radio180588.PlaylistManager.action.SAVE", null, this, Radio180588_PlaylistManager.class);
		saveIntent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", Radio180588_FILENAME);
		Radio180588_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Starts the blinking of the time label.
	 */
	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	@Override
	public final void onTrackClick(int itemPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (itemPosition < 0)
		{
			return;
		}

		// Pressing on an item in the list should play it
		playTrack(itemPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the context menu for the current track (displayed when a track item is long-pressed).
	 *
	 * @param menu  ContextMenu to populate
	 * @param itemPosition  Position of item in underlying data set.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
	{
		// The item id of every entry is the list position, which onContextItemSelected reads back
		// with getItemId.
		if (playlist == null || !playlist.isValidIndex(itemPosition))
		{
			return;
		}
		AudioItem item = playlist.getItem(itemPosition);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists; otherwise the header uses the
			// generic title.
			menu.add(INFO_GROUPID, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the flag and telephony; notification and alarm sounds need
		// only their flags.
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(RINGTONE_GROUPID, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(NOTIFICATION_SOUND_GROUPID, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(ALARM_SOUND_GROUPID, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(SHARE_GROUPID, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio180588_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	/**
	 * Tells onToolbarSwatchReady not to set the window colors: we do it ourselves.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Returning false leaves window coloring to this activity, which applies toolbar colors in
		// onToolbarSwatchReady.
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the MATERIAL theme name.
		return (parentChecker.isReachable(this, MATERIAL));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the WRITE_SETTINGS screen result is handled here; the user's choice is checked
		// again because the settings screen returns no useful result code.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Permission granted: do the pending work now
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					// Going through setSoundForType rather than straight to setRingtoneForItem
					// means the storage permission is still checked.
					setSoundForType(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				// Clear the pending settings
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// A single handler for every player control, dispatched on the view id.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play resumes the playlist's current index, or 0 without a playlist; the playlist
				// is handed over first so the index applies to it.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.VeldeRel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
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
				// When the service is playing our playlist, the service moves to the previous
				// track; otherwise only the local selection moves and the list redraws, and
				// nothing starts playing.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Three-state cycle OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or a
				// null mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	/**
	 * Handles selection of an item from the context menu of a playlist item.
	 *
	 * @param item  Menu item selected
	 * @return <code>true</code> if handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu; -1 goes straight to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			// The info group is handled in the else branch below; every other group goes through
			// the switch.
			if (groupId != INFO_GROUPID)
			{
				switch (groupId)
				{
					// Any case that ends with break falls through to the final return true, so
					// those items are reported as handled even when disabled; only unknown groups
					// reach the superclass.
					case RINGTONE_GROUPID:
						if (ringtoneMenuEnabled)
						{
							// The settings permission is checked first; setSoundForType then
							// checks the storage permission, so both grants are in place before
							// SetRingtoneService is started.
							if (canWriteSettings())
							{
								setSoundForType(RINGTONE_GROUPID, position);
							}
							else
							{
								requestWriteSettings(RINGTONE_GROUPID, position);
							}
							return true;
						}
						break;

					case NOTIFICATION_SOUND_GROUPID:
						if (notificationMenuEnabled)
						{
							if (canWriteSettings())
							{
								setSoundForType(NOTIFICATION_SOUND_GROUPID, position);
							}
							else
							{
								requestWriteSettings(NOTIFICATION_SOUND_GROUPID, position);
							}
							return true;
						}
						break;

					case ALARM_SOUND_GROUPID:
						if (alarmMenuEnabled)
						{
							if (canWriteSettings())
							{
								setSoundForType(ALARM_SOUND_GROUPID, position);
							}
							else
							{
								requestWriteSettings(ALARM_SOUND_GROUPID, position);
							}
							return true;
						}
						break;

					case SHARE_GROUPID:
						if (shareMenuEnabled)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem selectedItem = playlist.getItem(position);
								if (selectedItem != null)
								{
									// formatNowPlaying returns "" when the item has neither title
									// nor uri, and then the app name fills the same listening_to
									// template.
									String msg = formatNowPlaying(selectedItem);
									String text = msg.length() == 0
											? getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor))
											: msg;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}
						break;

					case DOWNLOAD_CACHE_GROUPID:
						if (playlist != null)
						{
							AudioItem a = playlist.getItem(position);
							if (a != null && a.isDownloadable() && !a.type.isLiveStream())
							{
								// Download with autoplay: when the download finishes, the service
								// can fire playIntent to play this position of this playlist.
								int requestCode = NotificationIds.next();
								Playlist currentPlaylist = playlist;
								String title = a.title;
								// The extras let AudioService identify the playlist by id and
								// manager prefix, show the title, and reload the playlist through
								// the nested PendingIntent if it has none loaded.
								Intent playIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
								{
									playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX", Radio180588_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.VeldeRel.extra.TITLE", title);
								}
								Intent loadIntent = Radio180588_PlaylistManager.createLoadIntent(this, Radio180588_FILENAME);
								playIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
								// Each PendingIntent gets its own request code from
								// NotificationIds.next(); PendingIntents whose intents and request
								// codes are equal are merged by the system, and extras do not
								// count, so a shared code would let one download's autoplay intent
								// replace another's.
								PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								// A null PendingIntent shows the audio-service error toast but
								// still reports the item as handled.
								if (contentIntent != null)
								{
									// A bound cache service is called directly; otherwise the same
									// request goes out as a DOWNLOAD intent that starts
									// AudioCacheService.
									if (audioCacheService != null)
									{
										audioCacheService.downloadFileI(a.uri, false, true, contentIntent);
									}
									else
									{
										Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.VeldeRel.extra.FROM_URI", a.uri);
										intent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
										intent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT", contentIntent);
										startService(intent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;

					case DOWNLOAD_NOCACHE_GROUPID:
						if (playlist != null)
						{
							AudioItem a = playlist.getItem(position);
							if (a != null && a.isDownloadable() && !a.type.isLiveStream())
							{
								// Same download without autoplay: the bound service is called
								// directly, otherwise a DOWNLOAD intent with AUTOPLAY false is
								// sent.
								if (audioCacheService != null)
								{
									audioCacheService.download(a.uri);
									return true;
								}
								Intent intent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VeldeRel.extra.FROM_URI", a.uri);
								intent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;

					case DOWNLOAD_CANCEL_GROUPID:
						// Cancelling needs a bound cache service; there is no intent fallback, so
						// an unbound service falls through to break.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem a = playlist.getItem(position);
							if (a != null)
							{
								audioCacheService.cancelDownload(a.uri);
								return true;
							}
						}
						break;

					// Play and replay both restart the track through playTrack.
					case TRACK_PLAY_GROUPID:
					case TRACK_REPLAY_GROUPID:
						playTrack(position);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;

					case TRACK_PAUSE_GROUPID:
						// Pause, like stop below, acts only when the position is the current track
						// of the playlist the service is playing.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
						break;

					case TRACK_STOP_GROUPID:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
						break;

					case TRACK_RESET_GROUPID:
						if (audioService != null && playlist != null)
						{
							boolean needUpdate = false;
							// For the current track, the service rewinds and the cached progress
							// is zeroed; for any other track only the cached progress is zeroed,
							// which needs the cache service.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.resetTrack();
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								}
								needUpdate = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								needUpdate = true;
							}
							if (needUpdate)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;

					case DOWNLOAD_DELETE_GROUPID:
						// A cached file is deleted directly through the bound service, or with a
						// DELETE intent when the service is not bound.
						if (playlist != null)
						{
							AudioItem a = playlist.getItem(position);
							if (a != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(a.uri);
									return true;
								}
								Intent intent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VeldeRel.extra.FROM_URI", a.uri);
								startService(intent);
								return true;
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				// Info: the item is remembered before showDialog so onPrepareDialog can start the
				// matching lookup task.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// Show the progress dialog: it starts reading the track info
					pendingAudioItem = audioItem;
					showDialog(METADATA_ID);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio180588_activity_title);
		// The controls layout is inflated into the ViewStub; NO_ID keeps the stub's own id,
		// music_controls, on the inflated view, so onToolbarSwatchReady can find it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// Obtain the play, pause and stop image buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

		// The RecyclerView must exist in audio_main; unlike the other lookups there is no null
		// check here.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultAccentColor == -1)
		{
			defaultAccentColor = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo;
		// Restores what onSaveInstanceState wrote. gettingTrackInfo is true when the info dialog
		// was showing or a lookup was pending, and it controls the load age below.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was interrupted; onPrepareDialog for METADATA_ID
			// restarts it when the dialog is restored.
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title comes back immediately, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		// Determine whether to start playback automatically
		boolean fromNotification = false;
		// autoPlayOnStart holds only for a fresh launch that did not come from the notification. A
		// rotation supplies savedInstanceState and so disables it; a notification tap sets
		// fromNotification.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If PlaylistManager is idle, this activity starts the work itself; if it is busy, its
		// broadcast will deliver the playlist.
		if (!Radio180588_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio180588_track_types, R.array.Radio180588_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh start asks for a playlist up to one day old; a recreation while track
				// info was showing or being fetched passes 0 instead.
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLISECS : 0L);
			}
			else
			{
				// Build the playlist right here
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = Radio180588_PLAYLIST_URI;
				// Not expandable: the playlist is built synchronously from the four resource
				// arrays, with the same settings as expandPlaylist, and shown right away.
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio180588_track_files, R.array.Radio180588_track_titles, R.array.Radio180588_track_descriptions, R.array.Radio180588_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				updateListView();
			}
		}
		else
		{
			// The PlaylistManager has the responsibility of telling us what to do about it
			if (savedInstanceState == null)
			{
				// On recreation, playlistExpandable and needRefreshAction were restored from the
				// bundle; only a fresh start computes them here.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio180588_track_types, R.array.Radio180588_track_files);
			}
			if (Radio180588_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content ad is loaded into its layout here and again in onDelayedAdLoad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 applies the theme's default colors; onToolbarSwatchReady may replace them later.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Legacy managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
		// refreshes it on every show.
		switch (id)
		{
			case SHOW_DIALOG_ID:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops onSaveInstanceState and onCreate
						// from treating the dialog as still showing.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, onClick)
						.setOnCancelListener(onCancel)
						.create();
			case METADATA_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the task and removes the dialog so the next request builds a
				// fresh one; with no task set, nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel the running track info task
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingAudioItem = null;
							removeDialog(METADATA_ID);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar as an always-shown action when enabled, and
        // removed from the menu otherwise.
        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; keeping its reference lets
        // startRefreshAnimation run a start that was requested before the menu existed.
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
        // The superclass's three-argument variant finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Kill the track info task, if present
		if (metadataTask != null)
		{
			// The task is cancelled so its callback does not show dialogs for a destroyed
			// activity.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		if (blinkController != null)
		{
			blinkController.stop();
		}
		// The reference is dropped but the service is not stopped; onStop has already unbound it.
		audioService = null;
		super.onDestroy();
	}

    /**
     * Handles the options menu items of this activity.
     *
     * @param item  Menu item selected by the user
     * @return <code>true</code> if the item has been handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Each case sets handled; unhandled items are passed to the superclass at the end.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is rebuilt, so updateListView
                // can restore it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                handled = false;
                // Repeat menu items need a playlist; without one they are passed to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String currentTrackInfo = "";
                // The service's now-playing text is preferred unless it is empty or the no_track
                // placeholder; the current item's shareable uri is appended after a space.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                    {
                        currentTrackInfo = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (currentTrackInfo.length() > 0)
                        {
                            currentTrackInfo += " ";
                        }
                        currentTrackInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's selected item is formatted the same
                    // way as a context-menu share.
                    currentTrackInfo = formatNowPlaying(playlist.getCurrentItem());
                }
                // Use the app name if there is nothing else to share
                String text = currentTrackInfo.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor))
                        : currentTrackInfo;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // The shuffle items change the mode but report unhandled, so the superclass also
            // processes them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items return whatever the superclass decides.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

	@Override
	protected void onPause()
	{
		// The list position is saved on every pause so any later onCreate or load can restore it.
		super.onPause();
		// Save the list index
		saveListState();
		// Cleared here and set only in onRetainCustomNonConfigurationInstance.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The track info dialog is refreshed on every show: each of the five sections is visible
		// only when its text is non-empty.
		super.onPrepareDialog(id, dialog);
        if (id == SHOW_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title string instead of blank
                    // text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View packageHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView packageText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (packageHeading != null)
                    {
                        packageHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (packageText != null)
                    {
                        packageText.setText(trackInfoArtist);
                        packageText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (packageHeading != null)
                    {
                        packageHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (packageText != null)
                    {
                        packageText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section holds the multi-line stream statistics built by
                // fillTrackInfo.
                View genreHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View genreLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView genreText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (genreHeading != null)
                    {
                        genreHeading.setVisibility(View.VISIBLE);
                    }
                    if (genreLine != null)
                    {
                        genreLine.setVisibility(View.VISIBLE);
                    }
                    if (genreText != null)
                    {
                        genreText.setText(trackInfoShoutcast);
                        genreText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (genreHeading != null)
                    {
                        genreHeading.setVisibility(View.GONE);
                    }
                    if (genreLine != null)
                    {
                        genreLine.setVisibility(View.GONE);
                    }
                    if (genreText != null)
                    {
                        genreText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Restore the saved scroll position
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text; scrolling straight away would clamp to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == METADATA_ID)
        {
            // A METADATA_ID show starts the lookup for the pending item: streams by stream info,
            // assets from the APK, anything else remotely.
            final AudioItem item = pendingAudioItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Read the stream's metadata unless this stream failed last time
                    if (isNotLastFailed(item.uri))
                    {
                        pendingAudioItem = item;
                        // The stream-info listener shows the result when it arrives; an error
                        // stores the failed uri only for codes -1 and -3.
                        LiveStreamInfoTask.DownloadListener listener = new LiveStreamInfoTask.DownloadListener()
                        {
                            @Override
                            public void onDownloaded(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // Only codes -1 and -3 record the url in lastFailedUrl.
                                if (code == -1 || code == -3)
                                    lastFailedUrl = html;
                            }
                        };
                        // The task is stored so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream that failed last time skips the network and shows its basic info
                    // straight away.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingAudioItem = item;
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // The file's tags fill artist, album and year; a null info blanks them,
                        // so values from a previous track are not shown.
                        metadataTask = null;
                        pendingAudioItem = null;
                        removeDialog(METADATA_ID);
                        trackInfoTitle = item.title;
                        // A null TrackInfo blanks artist, album and year so values from an earlier
                        // track are not shown.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(SHOW_DIALOG_ID);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try
                    {
                        // Asset uris are relative to the playlist folder, so "a.mp3" in folder "F"
                        // opens "F/a.mp3"; an empty or null folder leaves the uri unchanged.
                        String filePath = item.uri, assetDir = playlist.folder;
                        if (assetDir != null && !"".equals(assetDir))
                        {
                            filePath = assetDir + "/" + filePath;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // If the asset cannot be opened, the task is discarded and the item is
                        // shown with empty stream info, so title and description still appear.
                        metadataTask = null;
                        pendingAudioItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(METADATA_ID);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items are read by RemoteInfoTask from their uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example when the dialog is re-shown after its task
            // finished, the progress dialog is removed right away.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(METADATA_ID);
                    }
                });
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are the context-menu group ids sent by setSoundForType; an empty results
        // array means the request was cancelled.
        switch (requestCode)
        {
            case RINGTONE_GROUPID:
                // If the request was cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The index comes from the pending field stored before the request, because
                    // the permission callback carries no item data.
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_GROUPID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_GROUPID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every request code, including those passed to the
        // superclass, so a stale request cannot run later.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return to the activity.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED status expands the playlist again; SAVED status reloads it if it is older
			// than one day.
			PlaylistStatus plStatus = Radio180588_PlaylistManager.getStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (plStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(ONE_DAY_MILLISECS);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads back; the pending item is written only
		// when a lookup is in progress.
		if (pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Remember the scroll position so that we can show it again when we return
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll position is read from the live dialog view only while the dialog is
				// showing; otherwise the last stored value is saved.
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
	protected void onStart()
	{
		super.onStart();

		// The playback source is read from the podcast preferences each time the activity starts.
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		// serviceStartRequested stops a second bind while the first is still pending; playTrack
		// sets the same flag.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// The cache bind's return value is kept so onStop unbinds only a bind that succeeded.
			cacheServiceBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when not already registered, and onStop nulls them, so
		// every start pairs with one stop.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.VeldeRel.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.VeldeRel.Radio180588.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Now that all the components we need are in place, update the GUI
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist when leaving, unless PlaylistManager is already saving or expanding
		// it.
		if (playlistExpandable && !Radio180588_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Kill the cache updater task, if it's running
		if (cacheUpdateTask != null)
		{
			// The cache task reads activity fields from a background thread, so it is cancelled
			// before the services are unbound.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinds even when only the bind was requested, because bindService was already called
		// for audioServiceConnection.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Each receiver is unregistered and nulled so onStart registers a fresh one.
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
		// Removing the updater from both views ends any running one-second chain, whichever view
		// it was posted on.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(positionUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(positionUpdater);
		}
		// Kill GUI elements that must be recreated on Activity creation
		trackTitleView = null;
		// The seekbar is dropped along with the title view; resetProgress looks it up again.
		seekBar = null;
		// Any refresh animation is stopped, and its pending start flag cleared, when the activity
		// stops.
		stopRefreshAnimation();
	}

	/**
	 * Called when a toolbar's Swatch is ready.
	 *
	 * @param color  Background color for the controls bar, or -1 for none
	 * @param themeColor  Color to apply to the controls
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int themeColor)
	{
		// -1 means no background color; the controls still get themeColor through applyThemeColor.
		if (color != -1)
		{
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout, which holds the recycler, the controls stub and the
		// content ad layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for ringtone set actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.VeldeRel.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver for broadcast messages related to Playlists (load, expand, save operations).
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handle broadcast messages from the PlaylistManager
		 *
		 * @param context  Application context we're running in
		 * @param intent  The Intent describing the broadcast message
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts from PlaylistManager in reply to the LOAD, EXPAND and SAVE actions sent
			// by this activity.
			String action = intent.getAction();
			if ("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service if it has none or the same one
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// autoPlay is computed before playlist is replaced, so it compares the service's
				// playlist with the old one; it only decides whether the new playlist is handed
				// over again, and nothing starts playing here.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is fetched from PlaylistManager's static slot; a null result
				// leaves the current playlist and UI unchanged.
				Playlist p = Radio180588_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					// Repeat is reset to OFF and shuffle taken from preferences, then the playlist
					// is synced with the service, shown, and saved back.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateListView();
					savePlaylist();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist makes the time label blink, as
					// onServiceConnected does.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			// A missing or too-old saved playlist is rebuilt from the resources.
			if ("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist could not be loaded: expand it instead
				expandPlaylist();
				return;
			}
			if ("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as PLAYLIST_LOADED, except there is no save here because the expand request
				// already asked PlaylistManager to save.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio180588_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateListView();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the refresh animation started by expandPlaylist, even when no playlist
				// came back.
				stopRefreshAnimation();
				return;
			}
			if ("com.VeldeRel.Radio180588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.VeldeRel.Radio180588.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING stops
				// the refresh animation.
				String msg = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
				if (msg != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles messages from the audio service about playback state changes and track information.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handle announcements from Audio Service
		 *
		 * @param context  Application context we're running in
		 * @param intent  The Intent describing the broadcast message
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts from AudioService about state, position, now-playing text and errors.
			String action = intent.getAction();

			// Broadcasts about a playlist that does not match ours are ignored, so another
			// screen's playback does not change this UI.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra is parsed with valueOf, so it must be a PlaybackState constant
				// name.
				String state = intent.getStringExtra("com.VeldeRel.extra.STATE");
				intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button and resets the progress
					// before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped resets the progress and shows the play button; the title is cleared
					// unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing calls updatePlaybackUi, which restarts the one-second position
					// updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts blinking; Preparing, Stopped and
					// Playing stop it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Refresh the list view when our Playlist state changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redraws the list after any state change so row indicators follow the playback
				// state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position in milliseconds goes to the seekbar when there is one, and is
				// always formatted into the time label.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track placeholder. A text that arrives while the
				// service is stopped and the title is not the placeholder blanks the title
				// instead, matching the Stopped case.
				String nowPlayingText = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// Stopped: clear the displayed title
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.VeldeRel.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Asynch. task bringing the cache state of the playlist items in line with the files and the playback state.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground reads the activity's playlist and
		 * services from the background thread.
		 */
		Radio180588 activity;

		/**
		 * Brings each item's cache record in line with the files on disk and the playback state,
		 * and returns true when any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The two NetworkPolicy results are read once per run and used for every item.
				boolean onWifi = NetworkPolicy.isStorageAvailable();
				boolean autoDownloadOK = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When another playlist is playing, each item is compared with
					// AudioItem.empty() instead of the service's current item.
					boolean isCurrentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
						// Checked on each item so a cancel from onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}
						AudioItem a = activity.playlist.getItem(i);
						if (a != null)
						{
							String uri = a.uri;
							boolean itemIsCurrent = a.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								// Overwrite is cleared unless onWifi is true and the cached file
								// exists; a DOWNLOADED record is marked for overwrite when both
								// hold, and otherwise reset to NONE.
								if (item.overwrite)
								{
									if (!(onWifi && activity.isCachedFilePresent(item.fileName)))
									{
										activity.audioCacheService.setItemOverwrite(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// For example, a DOWNLOADED record whose file was deleted, or
									// with onWifi false, becomes NONE and the list is marked
									// changed.
									if (onWifi && activity.isCachedFilePresent(item.fileName))
									{
										activity.audioCacheService.setItemOverwrite(uri, true);
                                    }
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheStatus = item.state;
								// If we can autodownload and it is queued start the download...
								if (autoDownloadOK && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									// A QUEUED record starts downloading only when auto-download
									// is allowed and the item is downloadable and not a live
									// stream.
									if (a.isDownloadable() && !a.type.isLiveStream())
									{
										activity.audioCacheService.download(a.uri);
									}
								}
								// ...otherwise a playing item that is not the current one is marked as stopped
								else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylistPlaying || !itemIsCurrent))
								{
									// A record still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// If the item is playing locally set the state
							if (isCurrentPlaylistPlaying && itemIsCurrent)
							{
								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the overwrite and downloaded-file checks run;
					// playback states are not touched.
					int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
						if (isCancelled())
						{
							break;
						}
						AudioItem a = activity.playlist.getItem(i);
						if (a != null)
						{
							String uri = a.uri;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.overwrite)
								{
									if (!(onWifi && activity.isCachedFilePresent(item.fileName)))
									{
										activity.audioCacheService.setItemOverwrite(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi && activity.isCachedFilePresent(item.fileName))
									{
										activity.audioCacheService.setItemOverwrite(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
				AudioCacheService svc = activity.audioCacheService;
			}
			return changed;
		}

        @Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			// doInBackground always returns a Boolean, so the cast and unboxing hold.
			Boolean b = (Boolean) obj;
			// The list is redrawn only when records changed and the task was not cancelled.
			if (!isCancelled() && b && activity.recyclerView != null)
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

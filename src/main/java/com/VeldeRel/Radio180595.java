/*
 * Shows a radio playlist in a RecyclerView under a play/pause/stop control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those arrays make it expandable,
 * loaded or expanded by Radio180595_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop releases them; service broadcasts change the title, timer and buttons only while the
 * service is playing this activity's playlist. Item context menus lead to sharing, a track info
 * dialog filled by background tasks, cache actions, and setting a track as a system sound after a
 * settings-then-storage permission chain, with pendingRequestCode and pendingRingtoneType carrying
 * the request across dialogs and callbacks. Shuffle and repeat choices are stored in shared
 * preferences and reapplied to every playlist that arrives.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so taps on AudioListAdapter rows come back into playTrack and
 * onCreateItemContextMenu here.
 */
public class Radio180595 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
		AudioListAdapter.ItemContextListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the share paths
	 * pass it to AppInfo.getAppName to build the fallback "listening to" text.
	 */
	int defaultArtRes = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBinding turns true as soon as bindService is called and serviceBound only in
	 * onServiceConnected, so onStart checks both to avoid a second bind while one is in progress,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlaybackSource streamMode = PlaybackSource.STREAM;
	private AudioCacheService audioCacheService;
	/**
	 * Takes the boolean returned by bindService in onStart and is set again on connect; onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * True only on a fresh launch that did not come from a notification; whichever of
	 * refreshAdapter or onServiceConnected first sees both a playlist and a service consumes it,
	 * so the first track is started at most once.
	 */
	private boolean needsAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retained;
	/**
	 * Written from the live-stream task's onError callback and read on the UI thread by
	 * hasNewHtml, hence volatile; it is also carried through the saved instance state.
	 */
	volatile String lastHtml;
	/**
	 * These three stay false in the shown code, so the ringtone, notification and alarm entries
	 * are never added to the item menu, and selecting those groups falls through to the final
	 * return true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Remembers a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu honours it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * -1 means nothing pending. The pair holds the request code and the playlist position while
	 * the settings screen, the rationale dialog or the permission prompt is open, and every end of
	 * that chain resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * The three codes map to ringtone, notification and alarm in both setRingtoneWithPermission
	 * and onRequestPermissionsResult; they must stay distinct from REQUEST_SETTINGS_PERMISSION.
	 */
	private final static int REQUEST_WRITE_PERMISSION_1 = 1;
	private final static int REQUEST_WRITE_PERMISSION_2 = 2;
	private final static int REQUEST_WRITE_PERMISSION_3 = 3;
	/**
	 * Used with startActivityForResult for the write-settings screen, so onActivityResult can tell
	 * that return apart from other results.
	 */
	private final static int REQUEST_SETTINGS_PERMISSION = 50;
	/**
	 * File types sent to SetRingtoneService and turned into display names by ringtoneTypeName,
	 * which throws for any other value.
	 */
	private final static int RINGTONE_FILE_TYPE = 1;
	private final static int NOTIFICATION_FILE_TYPE = 2;
	private final static int ALARM_FILE_TYPE = 4;
	/**
	 * Assigned to audioService.playerType and sent as an extra whenever this activity hands its
	 * playlist to the service.
	 */
	private static final int PLAYER_TYPE = 3;
	private Toast toast = null;
	private ActiveTask playbackHelper;
	/**
	 * A menu item's group id selects the action in onContextItemSelected, and its item id carries
	 * the playlist position the action applies to.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_MORE_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_STOP_RETURN_TO_BEGINNING = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;
	/**
	 * Both colours are replaced by applyThemeColor, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the theme it receives.
	 */
	private int themeColor = -536870913;
	private int themeAccent = -536870913;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistSyncTask syncTask;
	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle;
	 * GETTING_TRACK_INFO_DIALOG below is the progress dialog shown during the fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * The track info fields live on the activity, so onPrepareDialog can fill the dialog from them
	 * and onSaveInstanceState can carry them across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is saved in the instance state so that after
	 * recreation the progress dialog's onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingItem;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
	 * the completion paths null it.
	 */
	TrackInfoTask infoTask;
	private int toolbarColor;
	/**
	 * Display rotation read once in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;
	/**
	 * Playlist position to start from the launching intent's "AutoPlayTrack" extra, or -1 for
	 * none; cleared once it has been played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Summarize an audio item, to share.
	 *
	 * @param audioItem
	 * 		An AudioItem.
	 *
	 * @return a String containing title, album, artist, year and URL of the item, as appropriate.
	 */
	private String describeItem(final AudioItem audioItem)
	{
		// Output: the title, then any non-empty album, artist and year in parentheses joined by ",
		// ", then the shareable URL. Example: title "Song", artist "Band", year "1999", no album
		// and URL U give "Song (Band, 1999) U". With no title only the URL is used, and a null
		// item gives an empty description. A non-empty result is wrapped in listening_to.
		String description = "";
		if (audioItem != null)
		{
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				String itemDescription;
				boolean showAlbum = false;
				boolean showArtist = false;
				boolean showYear = false;
				if (album != null && album.length() > 0)
				{
					showAlbum = true;
				}
				if (artist != null && artist.length() > 0)
				{
					showArtist = true;
				}
				if (year != null && year.length() > 0)
				{
					showYear = true;
				}
				if (showAlbum || showArtist || showYear)
				{
					itemDescription = itemTitle + " (";
					if (showAlbum)
					{
						itemDescription = itemDescription + album;
						if (showArtist)
						{
							itemDescription = itemDescription + ", " + artist;
						}
						if (showYear)
						{
							itemDescription = itemDescription + ", " + year;
						}
					}
					else
					{
						if (showArtist)
						{
							itemDescription = itemDescription + artist;
							if (showYear)
							{
								itemDescription = itemDescription + ", " + year;
							}
						}
						else if (showYear)
						{
							itemDescription = itemDescription + year;
						}
					}
					itemDescription = itemDescription + ")";
				}
				else
				{
					itemDescription = itemTitle;
				}
				if (audioItem.hasShareableUrl())
				{
					if (itemDescription.length() > 0)
					{
						itemDescription += " ";
					}
					itemDescription += audioItem.uri;
				}
				description = itemDescription;
			}
			else
			{
				// With an empty title the URI is used even when hasShareableUrl is false; an item
				// with neither title nor URI gives "".
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					description = audioItem.uri;
				}
			}
		}
		// Only a non-empty description goes through the listening_to format; "" is returned as is
		// so callers can swap in the app-name fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Requests permission to write (and open) files in external cache.
	 * If permission is granted (or already available), attempts to call setRingtoneFromTrack.
	 *
	 * @param requestCode
	 * 		The request code that identifies which ringtone type this request is for.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int ringType)
	{
		// Stored before anything else because the rationale dialog and onRequestPermissionsResult
		// run later and read these fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringType;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog is shown only when the platform asks for it; OK requests the
			// permission using the stored code, while Cancel, any other button or backing out
			// clears both pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio180595.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult, which performs the action for
				// codes 1 to 3 and clears the pending fields.
				ActivityCompat
						.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		}
		else
		{
			// Permission already held, so the action runs now. The value passed as ringType is the
			// playlist position taken from the context menu item id, and it becomes
			// setRingtoneFromTrack's track argument; code 2, for instance, sets a notification
			// sound. Unknown codes do nothing.
			switch (requestCode)
			{
				case REQUEST_WRITE_PERMISSION_1:
					setRingtoneFromTrack(ringType, RINGTONE_FILE_TYPE);
					break;
				case REQUEST_WRITE_PERMISSION_2:
					setRingtoneFromTrack(ringType, NOTIFICATION_FILE_TYPE);
					break;
				case REQUEST_WRITE_PERMISSION_3:
					setRingtoneFromTrack(ringType, ALARM_FILE_TYPE);
					break;
				default:
					break;
			}
			// The request was handled synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the JSON file, passing maxAge in milliseconds;
	 * onCreate sends 0 while track info is shown or being restored and 86,400,000 (24 h)
	 * otherwise. The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistFile(final long maxAge)
	{
		Intent intent = new Intent("com.VeldeRel.Radio180595.PlaylistManager.action.LOAD", null, this,
				Radio180595_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180595_playlist.json");
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show information about an online audio stream.
	 *
	 * @param audioItem
	 * 		An AudioItem representing the stream.
	 * @param streamInfo
	 * 		Stream info from a ShoutCast server.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// The fetch has finished, so the task and pending item are dropped before the dialog swap.
		infoTask = null;
		pendingItem = null;
		// The dialog work is posted to the handler, which belongs to the thread that built the
		// activity, because the caller may be a task callback.
		if (handler != null)
		{
			final AudioItem item = audioItem;
			Runnable displayTrackInfo = new Runnable()
			{
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// StreamInfo.empty() is compared by reference. With real stream info and a
					// song title, "Radio X" and "Tune" give the title "Radio X", two line
					// separators, then "Tune"; the status block lists online state, listeners,
					// peak, maximum and bitrate.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String lineEnding = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineEnding + lineEnding + streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						boolean isRunning = streamInfo.status != 0;
						shoutcast = getString(isRunning ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineEnding +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
										streamInfo.uniqueListeners) +
								lineEnding +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineEnding +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineEnding +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			};
			handler.post(displayTrackInfo);
		}
	}

	/**
	 * Sets the shuffle mode to Shuffle or Sequential (no shuffle).
	 *
	 * @param shuffleMode
	 * 		Desired shuffle mode.
	 * @param message
	 * 		An optional message to display in a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		// The mode goes to the activity's playlist, the service's playlist and the preferences, so
		// whichever list plays next and getShuffleMode all agree.
		Playlist playlistManagerPlaylist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null)
		{
			playlistManagerPlaylist = audioService.getPlaylist();
		}
		if (playlistManagerPlaylist != null)
		{
			playlistManagerPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name so getShuffleMode can restore it with valueOf; commit
				// writes synchronously.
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
	 * Sets the repeat mode to Repeat Off, Repeat One or Repeat All.
	 *
	 * @param repeatMode
	 * 		Desired repeat mode.
	 * @param message
	 * 		An optional message to display in a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		// The service gets the mode through its own setter rather than a field write, then the
		// local playlist and the "REPEAT_MODE" preference follow.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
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
		{
			showToast(message);
		}
	}

	/**
	 * Checks whether the given URL differs from the last recorded HTML source.
	 *
	 * @param htmlUrl
	 * 		Source for retrieval of additional track info from online.
	 *
	 * @return True if a different, non-null URL has been specified.
	 */
	private boolean hasNewHtml(final String htmlUrl)
	{
		// Example: with lastHtml "u1", "u1" gives false and "u2" gives true; null always gives
		// false. lastHtml changes only in the live-stream onError, so after such a failure the
		// next info request for that URL skips the network fetch.
		boolean hasNew = false;
		if (htmlUrl != null && !htmlUrl.equals(lastHtml))
		{
			hasNew = true;
		}
		return hasNew;
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument; back or
	 * outside taps go to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * When the service is playing this activity's playlist the pause button is shown and play
	 * hidden, otherwise the reverse; both views are looked up once and cached.
	 */
	private void updatePlayButtons(final boolean isPlaying)
	{
		boolean showPlayInstead = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPlayInstead)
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
			if (showPlayInstead)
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
	 * A single Toast is reused and its text replaced, so rapid messages replace each other instead
	 * of queueing.
	 */
	private void showToast(final String message)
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
	 * Requests permission to write system settings.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringType)
	{
		// Opens the system write-settings screen for the package; its return lands in
		// onActivityResult with REQUEST_SETTINGS_PERMISSION, which carries on to the storage step
		// if writing is now allowed.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.VeldeRel"));
								startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setCurrentTimeText(final String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	// A color of -1 means: take the color from the toolbar theme.
	private void applyThemeColor(final int newColor)
	{
		// -1 takes the text colour of the toolbar theme; if the theme attribute is missing,
		// themeColor keeps its previous value.
		if (newColor == -1)
		{
			int buttonPart = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (buttonPart != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, buttonPart));
			}
		}
		else
		{
			themeColor = newColor;
		}
		// The accent starts as themeColor and is replaced by the themed accent when the toolbar
		// theme exists.
		themeAccent = themeColor;
		int buttonPart = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (buttonPart != 0)
		{
			themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, buttonPart), themeColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN and the title and timer text
		// recoloured, so every control follows the same colour.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(themeColor);
		}
		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Assigns the ringtone, alarm sound or notification sound once the necessary permissions are available.
	 *
	 * @param track
	 * 		Position of item to use as ringtone.
	 * @param fileType
	 * 		RINGTONE_FILE_TYPE, NOTIFICATION_FILE_TYPE or ALARM_FILE_TYPE.
	 */
	private void setRingtoneFromTrack(final int track, final int fileType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, then telephony or a non-ringtone type; each failure shows its own long toast and
		// stops there.
		AudioItem audioItem = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(track))
				{
					audioItem = playlist.getItem(track);
				}
				if (audioItem != null)
				{
					// Live streams cannot become a sound; the message names the target, e.g. the
					// alarm_sound string for ALARM_FILE_TYPE.
					if (audioItem.type.isLiveStream())
					{
						int messageResource = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(messageResource, ringtoneTypeName(fileType)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || fileType != RINGTONE_FILE_TYPE)
					{
						// SetRingtoneService receives the item, the playlist's asset folder and
						// the file type; its result broadcasts go to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.VeldeRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.VeldeRel.SetRingtoneService.RINGTONE_TYPE", fileType);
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
			int messageResource = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(messageResource, ringtoneTypeName(fileType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText records the last title shown; the Stopped and now-playing handlers compare it
	 * with no_track, and it is saved across recreation.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The activity playlist's index moves first, but the item comes from the adapter; without a
	 * bound service nothing is played.
	 */
	private void playTrack(final int trackNumber)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNumber);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(trackNumber);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoStart(false);
				// Start the service so it can play even after the activity is gone.
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackNumber);
				startService(startIntent);
				// Clearing the cached title view makes refreshPlaybackUi take the title from the
				// service again, because it only sets the title when this field is null.
				trackTitleView = null;
				// When not yet bound, binding starts here and onServiceConnected refreshes the UI;
				// when bound, the UI is refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps a file type to its display string; any other value, such as 3, throws
	 * IllegalArgumentException with "Invalid type: 3".
	 */
	private String ringtoneTypeName(final int fileType)
	{
		int messageResource = 0;
		switch (fileType)
		{
			case RINGTONE_FILE_TYPE:
				messageResource = R.string.ringtone;
				break;
			case NOTIFICATION_FILE_TYPE:
				messageResource = R.string.notification_sound;
				break;
			case ALARM_FILE_TYPE:
				messageResource = R.string.alarm_sound;
				break;
		}
		if (0 != messageResource)
		{
			return getString(messageResource);
		}
		else
		{
			String message = "Invalid type: " + fileType;
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Builds the analytics event name.
	 *
	 * @return The event name.
	 */
	private static String getEventName()
	{
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A missing preference gives OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds a track-less playlist carrying folder, modes and owner, makes it the manager's
	 * current playlist, then has the manager expand it from the four resource arrays and save it
	 * to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and both hide the
	 * refresh progress this call shows.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.VeldeRel.Radio180595.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio180595_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio180595/radio_playlist_635337_516441_180595";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// Repeat starts as OFF here, but the broadcast handler reapplies the saved repeat and
		// shuffle modes to whatever playlist comes back.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio180595_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180595_track_files);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180595_track_titles);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio180595_track_descriptions);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180595_track_types);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180595_playlist.json");
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap its playlist.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180595));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position from the activity-private "listIndex" value that
		// savePlaybackState writes, defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Needs both playlist and service. An explicit autoPlayTrack wins over needsAutoPlay, and
		// either plays only when the service is stopped, or is paused on a different playlist (&&
		// binds tighter than ||); a service already playing keeps its track.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not it played, so a later refresh cannot trigger it again.
				autoPlayTrack = -1;
			}
			else
			{
				// needsAutoPlay is already false on this path, so returning early leaves nothing
				// to clear.
				if (!needsAutoPlay)
				{
					return;
				}
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrack(0);
				}
			}
			// Consumed here so onServiceConnected will not start track 0 again.
			needsAutoPlay = false;
		}
	}

	/**
	 * A shared preferences file used for shuffle and repeat modes, separate from the
	 * activity-private file that stores the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.VeldeRel.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Falls back in order: stored preference, the activity's playlist mode, the service's mode,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the first fully visible row to the activity-private preferences, or 0 when no row is
	 * fully visible (-1), plus the playlist's player state name and current index when a playlist
	 * exists.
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
					editor.putInt("listIndex", listIndex);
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
	 * True only when the service's playlist matches this activity's; most UI updates and
	 * broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction()
	{
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			// The menu is not ready yet; show the progress once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * The flag is cleared even when the menu has not been built, so a later menu creation does not
	 * show stale progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist; onStart calls it before the
	 * service connects, and onServiceConnected calls it again.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// The updater is removed before reposting so only one 1000 ms update chain is
					// queued on this view.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves the static current playlist, so it is set just before the SAVE request;
	 * the PLAYLIST_SAVED broadcast is ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.VeldeRel.Radio180595.PlaylistManager.action.SAVE", null, this,
				Radio180595_PlaylistManager.class);
		intent.putExtra("com.VeldeRel.PlaylistManager.extra.FILENAME", "Radio180595_playlist.json");
		Radio180595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.initialize();
				// When the service's playlist differs from the activity's current one, it must
				// match the new playlist or the handover is dropped; the service's track is then
				// located in the new list.
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's own index is kept only if it still points at the item it is
					// playing. Otherwise the item is searched for, then its URI; e.g. the playing
					// item moved from position 3 to 5 gives index 5, and a missing item gives -1,
					// leaving the index alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever the service has a playlist,
				// including when it already holds the activity's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * True only when the cache service is bound and the cached path for a non-empty file name
	 * exists on disk.
	 */
	private boolean cacheFileExists(final String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachedPath(filename)).exists();
	}

	private void startBlinking()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	/**
	 * Visibility is restored because the blinker may have left the timer invisible.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily like the other views; onStop clears it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public final void onTrackClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Each added item carries the position as its item id; the group id picks the action.
		// Track info is offered only when the item exists, and the ringtone entry also needs
		// telephony.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXT_MENU_MORE_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio180595_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation depends on the shared themeChecker's answer for "material".
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Back from the write-settings screen: if writing is now allowed the stored request
		// resumes with the storage step, otherwise the pending request is dropped. super always
		// receives the result.
		if (requestCode == REQUEST_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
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
	public void onClick(final View view)
	{
		if (null != view)
		{
			int id = view.getId();
			// Play hands the playlist and player type to the service and sends the play action
			// with the playlist's current index, or 0 without a playlist; unlike playTrack it does
			// not bind.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					// Start the service so it can play even after the activity is gone.
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", trackNumber);
					startIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(actionIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(actionIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it moves the track; otherwise only the
				// activity playlist's index moves and the list is redrawn to show the new
				// selection.
				if (isPlayingThisPlaylist())
				{
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(actionIntent);
				}
				else if (playlist != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(actionIntent);
				}
				else if (playlist != null)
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
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
				// for the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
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

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		Intent intent = null;
		int text;
		int id = item.getItemId();
		// The item id is the playlist position; -1 goes straight to super.
		if (id != -1)
		{
			switch (item.getGroupId())
			{
				// The three sound groups share one chain: if settings can be written, go to the
				// storage permission step, otherwise ask for write settings first and resume from
				// onActivityResult.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_1, id);
							return true;
						}
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_1, id);
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_2, id);
							return true;
						}
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_2, id);
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_3, id);
							return true;
						}
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_3, id);
						return true;
					}
					break;
				// Shares describeItem's text, or the app-name fallback when it is empty; failures
				// show a toast, then break to the final return true.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String description = describeItem(audioItem);
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to,
											AppInfo.getAppName(this, defaultArtRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								text = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							text = R.string.error_no_playlist;
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				// The fetch itself starts in onPrepareDialog for GETTING_TRACK_INFO_DIALOG, which
				// reads pendingItem.
				case CONTEXT_MENU_MORE_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					return true;
				// Play and play-from-beginning take the same path.
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop apply only when the service is playing this playlist and the
				// chosen row is its current item; otherwise they fall through.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(false);
						Intent toggleIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(toggleIntent);
						return true;
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id))
						{
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(false);
							Intent toggleIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(toggleIntent);
							return true;
						}
					}
					break;
				// Builds a PendingIntent that plays the track from AudioService with its index,
				// playlist id, manager prefix, optional title and a nested PendingIntent that
				// reloads the playlist file; the cache service fires it after downloading. Each
				// PendingIntent gets its own NotificationIds.next() request code so they do not
				// replace one another.
				case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							int notificationId = NotificationIds.next();
							Playlist downloadPlaylist = playlist;
							String trackTitle = track.title;
							Intent autoplayIntent = new Intent("com.VeldeRel.audio.action.PLAY", null, this,
									AudioService.class);
							autoplayIntent.putExtra("com.VeldeRel.extra.TRACK_INDEX", id);
							autoplayIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (downloadPlaylist != null)
							{
								autoplayIntent.putExtra("com.VeldeRel.extra.PLAYLIST_ID",
										downloadPlaylist.id);
							}
							autoplayIntent.putExtra("com.VeldeRel.extra.PLAYLIST_MANAGER_PREFIX",
									Radio180595_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								autoplayIntent.putExtra("com.VeldeRel.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Radio180595_PlaylistManager
									.createLoadIntent(this, "Radio180595_playlist.json");
							autoplayIntent.putExtra("com.VeldeRel.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
							PendingIntent autoplayPendingIntent = PendingIntent
									.getService(this, notificationId, autoplayIntent, 0);
							if (autoplayPendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes through a DOWNLOAD intent.
								if (audioCacheService != null)
								{
									audioCacheService.downloadFileI(track.uri, false, true, autoplayPendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.VeldeRel.extra.AUTOPLAY_INTENT",
											autoplayPendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// Reached only when PendingIntent.getService returned null.
							text = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.VeldeRel.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.VeldeRel.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
							return true;
						}
					}
					break;
				// The current track is reset in the service and its saved progress zeroed; any
				// other track only has its cached progress zeroed. The list is redrawn after
				// either.
				case CONTEXT_MENU_GROUP_STOP_RETURN_TO_BEGINNING:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id))
						{
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(false);
							audioService.resetTrack();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							changed = true;
						}
						if (changed)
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
				// Deletes the cached file directly when bound, otherwise through a DELETE intent.
				case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED_FILE:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.VeldeRel.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.VeldeRel.extra.FROM_URI", track.uri);
							startService(cacheIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group that breaks, including failures with toasts, still reports the
			// item as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio180595_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		View controlsView = null;
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id declared in their own layout.
			stub.setInflatedId(View.NO_ID);
			controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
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
		// The list, layout manager and defaultArtRes are set up before any path calls
		// refreshAdapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultArtRes == -1)
		{
			defaultArtRes = AppInfo.getAppNameResId(this);
		}
		boolean restoreTrackInfo = false;
		// Restores the track info state; restoreTrackInfo turns true when a fetch was pending or
		// the dialog was open, which makes the playlist load ignore the file's age below.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null || this.showingTrackInfo)
			{
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		// E.g. launched from the home screen with no saved state gives true; recreation or a
		// notification launch gives false.
		needsAutoPlay = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from the JSON file (maxAge 0
		// or 86,400,000 ms) and a fixed one is built from the resource arrays at once. When it is
		// busy, its broadcast delivers the playlist once onStart registers the receiver.
		if (!Radio180595_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Radio180595_track_types,
							R.array.Radio180595_track_files);
			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				long maxAge = 0;
				if (!showingTrackInfo && !restoreTrackInfo)
				{
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylistFile(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio180595/radio_playlist_635337_516441_180595";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio180595_track_files,
						R.array.Radio180595_track_titles,
						R.array.Radio180595_track_descriptions,
						R.array.Radio180595_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				withTracks.shuffleMode = shuffleMode;
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio180595_track_types,
								R.array.Radio180595_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio180595_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdView);
		// Rotation is recorded for this instance; nothing else in the shown methods reads it.
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			this.rotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields; OK and cancel both clear showingTrackInfo so it is not restored.
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			// Cancelling stops the fetch and removes the dialog, so the next showDialog builds and
			// prepares it again, which is where a new fetch starts.
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = gettingTrackInfoDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced to always show as an action with an icon, or removed entirely.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded, and progress requested earlier is
		// shown now that the item exists.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdView);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the blinker stopped so neither touches views after
		// destruction.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean didSomething = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String selectedMessage = null;
		switch (item.getItemId())
		{
			// Prefers the service's now-playing text, unless it is the no_track string, plus the
			// current item's shareable URL; then the playlist's current item via describeItem;
			// then the app-name fallback.
			case R.id.share:
				String shareString = "";
				if (audioService != null && audioService.hasTrack())
				{
					String statusString = audioService.getNowPlayingText();
					if (statusString != null && statusString.length() > 0 &&
							!statusString.equals(getString(R.string.no_track)))
					{
						shareString = getString(R.string.listening_to, statusString);
					}
					AudioItem currentCastItem = audioService.getCurrentItem();
					if (currentCastItem != null && currentCastItem.hasShareableUrl())
					{
						if (shareString.length() > 0)
						{
							shareString += " ";
						}
						shareString += currentCastItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareString = describeItem(playlist.getCurrentItem());
				}
				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				break;
			// Menu mode changes pass a null message, so no toast. The shuffle cases set
			// didSomething false, so super also receives the item; repeat cases do so only without
			// a playlist.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, selectedMessage);
				didSomething = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, selectedMessage);
				didSomething = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, selectedMessage);
				}
				else
				{
					didSomething = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, selectedMessage);
				}
				else
				{
					didSomething = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, selectedMessage);
				}
				else
				{
					didSomething = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The scroll position and state are saved before the playlist is rebuilt.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(actionIntent);
				}
				break;
			default:
				didSomething = false;
				break;
		}
		// Unhandled items go to super, and its answer is returned.
		if (!didSomething)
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
		super.onPause();
		// Saved on every pause so the list position survives until refreshAdapter next runs.
		savePlaybackState();
		this.retained = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each optional section's heading, divider and text share one visibility, GONE when the
		// value is empty; e.g. an empty artist hides all three artist views and leaves the text
		// unchanged.
		if (id == TRACK_INFO_DIALOG)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String titleForText;
					int titleResource = R.string.track_has_no_title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						titleForText = this.trackInfoTitle;
					}
					else
					{
						titleForText = getString(titleResource);
					}
					titleText.setText(titleForText);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				int visibility = View.GONE;
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				if (artistHeading != null)
				{
					artistHeading.setVisibility(visibility);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(visibility);
				}
				if (artistText != null)
				{
					if (visibility == View.VISIBLE)
					{
						artistText.setText(trackInfoArtist);
					}
					artistText.setVisibility(visibility);
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				visibility = View.GONE;
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				if (albumHeading != null)
				{
					albumHeading.setVisibility(visibility);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(visibility);
				}
				if (albumText != null)
				{
					if (visibility == View.VISIBLE)
					{
						albumText.setText(trackInfoAlbum);
					}
					albumText.setVisibility(visibility);
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				visibility = View.GONE;
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				if (yearHeading != null)
				{
					yearHeading.setVisibility(visibility);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(visibility);
				}
				if (yearText != null)
				{
					if (visibility == View.VISIBLE)
					{
						yearText.setText(trackInfoYear);
					}
					yearText.setVisibility(visibility);
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				visibility = View.GONE;
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(visibility);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(visibility);
				}
				if (shoutcastText != null)
				{
					if (visibility == View.VISIBLE)
					{
						shoutcastText.setText(trackInfoShoutcast);
					}
					shoutcastText.setVisibility(visibility);
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				visibility = View.GONE;
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(visibility);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(visibility);
				}
				if (descriptionText != null)
				{
					if (visibility == View.VISIBLE)
					{
						descriptionText.setText(trackInfoDescription);
					}
					descriptionText.setVisibility(visibility);
					if (visibility == View.VISIBLE)
					{
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the dialog content is laid out.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							Runnable restoreScroll = new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(restoreScroll);
						}
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// The info fetch starts here, each time the progress dialog is prepared. Streams query
			// stream server info, assets are read from the APK, and anything else goes to
			// RemoteInfoTask.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A stream whose URL differs from lastHtml is fetched; one equal to lastHtml
					// shows the basic info straight away.
					if (hasNewHtml(audioItem.uri))
					{
						this.pendingItem = audioItem;
						LiveStreamInfoTask.DownloadListener listener = new LiveStreamInfoTask.DownloadListener()
						{
							@Override
							public void onError(String html, int code)
							{
								// Only codes -1 and -3 record the URL, which makes hasNewHtml
								// return false for it next time; other codes leave lastHtml as it
								// was.
								if (code == -1 || code == -3)
								{
									lastHtml = html;
								}
							}

							@Override
							public void onDownloaded(final StreamInfo streamInfo)
							{
								showTrackInfo(audioItem, streamInfo);
							}
						};
						LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
						infoTask = liveTask;
						liveTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, StreamInfo.empty());
					}
					return;
				}
				this.pendingItem = audioItem;
				// Fetched info takes precedence over the item's own fields, and nulls become "";
				// with info present, a null album shows nothing rather than the item's album. The
				// description always comes from the item.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							Runnable displayTrackInfo = new Runnable()
							{
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									AudioItem shown = audioItem;
									String title = info != null && info.title != null ? info.title : shown.title;
									String album = info != null ? info.album : shown.album, artist = info != null ? info.artist : shown.artist,
											year = info != null ? info.year : shown.year;
									trackInfoTitle = title != null ? title : "";
									trackInfoAlbum = album != null ? album : "";
									trackInfoArtist = artist != null ? artist : "";
									trackInfoYear = year != null ? year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = shown.description != null ? shown.description : "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							};
							handler.post(displayTrackInfo);
						}
					}
				};
				// Asset tracks are read from the APK at folder/uri, e.g. folder F and uri a.mp3
				// give F/a.mp3; an empty folder uses the uri alone.
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String filename = audioItem.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder))
						{
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[] { descriptor });
					}
					catch (IOException e)
					{
						// A missing asset still closes the progress dialog and shows the info
						// dialog with the no-title text and empty sections.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							final AudioItem item = audioItem;
							Runnable showNoTrackInfo = new Runnable()
							{
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									int titleResource = R.string.track_has_no_title;
									trackInfoTitle = getString(titleResource);
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
									hasNewHtml(item.uri);
								}
							};
							handler.post(showNoTrackInfo);
						}
					}
					return;
				}
				// Every other item is fetched by URI through RemoteInfoTask with the same
				// callback.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed from a posted runnable instead of during its own preparation.
				if (handler != null)
				{
					Runnable dismissDialog = new Runnable()
					{
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					};
					handler.post(dismissDialog);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults)
	{
		// The stored position is used as the track; the result is acted on only when the first
		// grant is PERMISSION_GRANTED.
		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSION_1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingRingtoneType, RINGTONE_FILE_TYPE);
				}
				break;
			case REQUEST_WRITE_PERMISSION_2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingRingtoneType, NOTIFICATION_FILE_TYPE);
				}
				break;
			case REQUEST_WRITE_PERMISSION_3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingRingtoneType, ALARM_FILE_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for expandable playlists: EXPANDED status expands again, SAVED reloads the file
		// with a 24 h age; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio180595_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylistFile(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys mirror those read in onCreate; the pending item is stored only when a fetch is
		// running.
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			// The scroll offset is read live from the dialog's scroll view so the restored dialog
			// returns to the same spot.
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Bindings use BIND_AUTO_CREATE; the audio bind carries the START action and player type,
		// and the cache bind result is stored in cacheBound.
		streamMode = PodcastPreferences.getPlaybackSource(this);
		if (!serviceBound && !serviceBinding)
		{
			// Establish a connection with the service.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.VeldeRel.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.VeldeRel.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.VeldeRel.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, keeping the two in step.
		if (audioServiceReceiver == null)
		{
			IntentFilter settingsFilter = new IntentFilter("com.VeldeRel.broadcast.STATE_CHANGED");
			settingsFilter.addAction("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			settingsFilter.addAction("com.VeldeRel.broadcast.POSITION_CHANGED");
			settingsFilter.addAction("com.VeldeRel.broadcast.TRACK_CHANGED");
			settingsFilter.addAction("com.VeldeRel.broadcast.ERROR");
			settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, settingsFilter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter settingsFilter = new IntentFilter("com.VeldeRel.SetRingtoneService.RINGTONE_SET");
			settingsFilter.addAction("com.VeldeRel.SetRingtoneService.ERROR");
			settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(this.ringtoneReceiver, settingsFilter);
			}
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter settingsFilter = new IntentFilter(
					"com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			settingsFilter.addAction("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			settingsFilter.addAction("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			settingsFilter.addAction("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			settingsFilter.addAction("com.VeldeRel.Radio180595.PlaylistManager.broadcast.ERROR");
			settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				broadcastManager.registerReceiver(this.playlistReceiver, settingsFilter);
			}
		}
		// A no-op until the service connects; it matters when the service was already bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Radio180595_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbind the service if we're going away.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The updater may be queued on either view, so it is removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// Nulling the title view makes the next refreshPlaybackUi take the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int theme)
	{
		// -1 means no swatch colour; the controls panel keeps its background, but the theme is
		// still applied, and -1 there picks the toolbar text colour.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null)
			{
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(theme);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Class for interacting with the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// Both actions are received, but neither leads to any change in the shown code.
			if (!"com.VeldeRel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Errors are not reported either.
				"com.VeldeRel.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * This handler receives notifications of PlaylistManager actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// isSame is computed against the old playlist before it is replaced: true when the
			// service has no playlist or its playlist matches the current one.
			if ("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isSame = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.matches(playlist)))
				{
					isSame = true;
				}
				// The modes are reapplied over the loaded list's own. Repeat comes from
				// getRepeatMode, which reads the saved choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio180595_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list gets the saved modes, is synced with the service, shown,
					// saved, handed to the service when isSame, and the timer blinks if playback
					// is paused.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that fails falls back to building the playlist from the resource arrays.
				expandPlaylist();
			}
			else if ("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as a load, without saving, since the expand request already asked
				// the manager to save, and the refresh progress is hidden.
				boolean isSame = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.matches(playlist)))
				{
					isSame = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio180595_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				hideRefreshAction();
			}
			else if ("com.VeldeRel.Radio180595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Ignore
			}
			else if ("com.VeldeRel.Radio180595.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.VeldeRel.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// The status string is turned back into PlaylistStatus; only ERROR_EXPANDING
					// has an effect, hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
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

	/**
	 * Receiver for AudioCacheService broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Ignore for now
		}
	}

	/**
	 * Class for interacting with the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored entirely.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.VeldeRel.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.VeldeRel.extra.STATE");
				intent.getIntExtra("com.VeldeRel.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and zeroes the timer; Stopped resets progress
				// and blanks a real title; Playing refreshes from the service; Paused shows play
				// and starts the blink. The list is redrawn after each state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position extra drives the seek bar when it exists and always the timer text.
			if ("com.VeldeRel.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.VeldeRel.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// Empty text shows no_track; with the service stopped and a real title on screen, new
			// text is blanked instead.
			if ("com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.VeldeRel.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					int noTrackResource = R.string.no_track;
					text = getString(noTrackResource);
				}
				setTrackTitle(text);
				return;
			}
			if ("com.VeldeRel.broadcast.TRACK_CHANGED".equals(action))
			{
				// Do nothing for now
				return;
			}
			// The error message replaces the title when present.
			if ("com.VeldeRel.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.VeldeRel.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Class for updating the cache states of the playlist's tracks.
	 */
	@SuppressWarnings("rawtypes")
	final class PlaylistSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list this task reads and updates.
		 */
		Radio180595 activity;

		@Override
		protected final Object doInBackground(final Object[] objects)
		{
			boolean doRedisplay = false;
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService temp = activity.audioCacheService;
				}
			}
			else
			{
				// isWiFi comes from NetworkPolicy.isStorageAvailable and canDownload from
				// isDownloadAllowed; both are read once per run.
				boolean isWiFi = NetworkPolicy.isStorageAvailable();
				boolean canDownload = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlaylistServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem svcItem = isPlaylistServicePlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemIdString = item.uri;
							boolean isSamePosition = item.isSameAs(svcItem);
							if (activity.audioCacheService.isDownloaded(itemIdString))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemIdString);
								// For downloaded items: a set overwrite flag is cleared unless
								// isWiFi holds and the file exists; a DOWNLOADED item gets the
								// flag when both hold and drops to NONE otherwise.
								if (cacheItem.overwrite)
								{
									if (!(isWiFi && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemOverwrite(itemIdString, false);
										doRedisplay = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWiFi && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemOverwrite(itemIdString, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemIdString,
												CacheItem.CacheState.NONE);
									}
									doRedisplay = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when allowed; PLAYING or STREAMING
								// marks on items other than the service's current one become
								// STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistServicePlaylist || !isSamePosition))
								{
									activity.audioCacheService.setItemStatus(itemIdString,
											CacheItem.CacheState.STOPPED);
									doRedisplay = true;
								}
							}
							// Set playing state regardless of whether cached.
							if (isPlaylistServicePlaylist && isSamePosition)
							{
								// The service's current item gets STREAMING, PLAYING or PAUSED,
								// cached or not; when the service is neither playing nor paused
								// its state is left alone.
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(itemIdString, playState);
								doRedisplay = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the overwrite and DOWNLOADED checks run, and items
					// needing no change skip the redisplay flag.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemIdString = item.uri;
							if (activity.audioCacheService.isDownloaded(itemIdString))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemIdString);
								if (cacheItem.overwrite)
								{
									if (isWiFi && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemOverwrite(itemIdString, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWiFi && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemOverwrite(itemIdString, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemIdString,
												CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								doRedisplay = true;
							}
						}
					}
				}
			}
			Boolean rbool = new Boolean(doRedisplay);
			return rbool;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean rbool = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && rbool && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The service runs in our own process, so its binder gives direct access to it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// A service with no or an empty playlist receives the activity's; a matching one is
			// adopted, so the activity, adapter and service share one instance.
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(false);
					AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				// An explicit track wins; otherwise track 0 starts if needsAutoPlay. Here, unlike
				// refreshAdapter, the service's state is not checked.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// A ServiceConnection that gives us a cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The cache service is told to select "audio_cache.dat" and prefetch
			// "Radio180595_cache.dat" as soon as it connects.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetchFile("Radio180595_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			// The helper reference is dropped along with the binding.
			playbackHelper = null;
		}
	};

	// Provide blinking for the progress timers
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the timer's visibility and the flag, so consecutive ticks alternate
			// visible and invisible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the thread that constructs it; info callbacks post their dialog
	 * work here.
	 */
	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run reads the position, updates seek bar and timer (-1 shows "0:00"), and
			// reposts itself after 1000 ms on the seek bar, or the timer view without one, for as
			// long as the service reports playing.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentTime);
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						int progressDelay = 1000;
						seekBar.postDelayed(progressUpdater, progressDelay);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentTime);
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						int progressDelay = 1000;
						currentTimeView.postDelayed(progressUpdater, progressDelay);
					}
				}
			}
		}
	};

}

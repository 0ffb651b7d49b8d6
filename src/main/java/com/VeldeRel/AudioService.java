package com.VeldeRel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer: assets from the app's assets folder, remote
 * files and live streams by their address. The screens bind to it for its state, hand it their
 * playlist and send it the play, pause, stop, previous and next actions; it reports every change
 * as a local broadcast and stays in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Paused, Playing, Preparing, Stopped }

	private static final String ACTION_START = "com.VeldeRel.audio.action.START";
	private static final String ACTION_PLAY = "com.VeldeRel.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.VeldeRel.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.VeldeRel.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.VeldeRel.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.VeldeRel.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.VeldeRel.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.VeldeRel.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.VeldeRel.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.VeldeRel.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.VeldeRel.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.VeldeRel.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.VeldeRel.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.VeldeRel.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.VeldeRel.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.VeldeRel.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.VeldeRel.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.VeldeRel.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.VeldeRel.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.VeldeRel.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";
	private static final long POSITION_UPDATE_DELAY = 1000;

	/** The running service, for the playlist managers' static calls; null when none runs. */
	private static AudioService instance;

	/** The PLAYER_TYPE of the screen that last handed over its playlist, sent with each state. */
	public int playerType;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * When set, a playlist that a manager loads or expands later is taken over and its pending
	 * track started: the play request of a finished download waits for its playlist this way.
	 */
	private boolean autoStart;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private int notificationId;
	private LocalBroadcastManager localBroadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				localBroadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_UPDATE_DELAY);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getString(R.string.no_track);
		notificationId = NotificationIds.next();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		switch (action) {
			case ACTION_PLAY:
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				if (playlistId != null && loadIntent != null
						&& (playlist == null || !playlistId.equals(playlist.id))) {
					// Another playlist is wanted: its manager reloads it and the track starts in
					// onPlaylistLoaded.
					autoStart = true;
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					String title = intent.getStringExtra(EXTRA_TITLE);
					if (title != null) {
						setNowPlayingText(title);
					}
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						autoStart = false;
						broadcastError(getString(R.string.unable_to_play_track, title));
					}
				} else {
					play(index);
				}
				break;
			case ACTION_PAUSE:
				pause();
				break;
			case ACTION_STOP:
				stop();
				stopSelf();
				break;
			case ACTION_PREVIOUS:
				if (playlist != null) {
					playlist.previous();
					skipTo(playlist.getCurrentIndex());
				}
				break;
			case ACTION_NEXT:
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					skipTo(playlist.getCurrentIndex());
				}
				break;
			default:
				break;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacks(positionUpdater);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Called by a playlist manager (on its worker thread) when it has loaded a playlist. */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/** Called by a playlist manager (on its worker thread) when it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	private static void deliverPlaylist(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && service.autoStart
						&& playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.autoStart = false;
					service.setPlaylist(playlist);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public String getNextAction() { return ACTION_NEXT; }

	public PlaybackState getState() { return state; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }

	public boolean isPaused() { return state == PlaybackState.Paused; }

	public boolean isStopped() { return state == PlaybackState.Stopped; }

	/** Whether the current track is a live stream. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public boolean hasTrack() { return currentItem != null; }

	public AudioItem getCurrentItem() { return currentItem; }

	/** Position in the current track in ms; -1 when no track is prepared. */
	public int getPosition() {
		if (player == null || state == PlaybackState.Preparing || state == PlaybackState.Stopped) {
			return -1;
		}
		return player.getCurrentPosition();
	}

	/** The current track's title, or the no-track text. */
	public String getNowPlayingText() { return nowPlayingText; }

	public Playlist getPlaylist() { return playlist; }

	/**
	 * Takes the screen's playlist instance, so that both share its current index. The track that
	 * plays goes on playing; the next play request picks from the new list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Sets the repeat mode of the playlist, which decides what follows a finished track. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** See {@link #autoStart}; a screen that hands over its playlist turns it off. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** Moves the current track back to its start. */
	public void resetTrack() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(0);
			Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, 0);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Plays the playlist's track at index (its current track for -1). A paused current track
	 * resumes, a playing one goes on; any other track is prepared from its start.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (AudioItem.areSame(item, currentItem) && player != null && state != PlaybackState.Stopped) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
				startForeground(notificationId, buildNotification());
			}
			return;
		}
		prepare(item, index);
	}

	/** Moves to the track at index: it plays if the player was busy, else it only becomes current. */
	private void skipTo(int index) {
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			prepare(playlist.getItem(index), index);
		} else {
			if (state == PlaybackState.Paused) {
				stop();
			}
			Intent intent = broadcastIntent(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void prepare(AudioItem item, int index) {
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String file = item.uri;
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					file = playlist.folder + "/" + file;
				}
				AssetFileDescriptor fd = getAssets().openFd(file);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			fail(item);
			return;
		}
		Intent intent = broadcastIntent(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		localBroadcastManager.sendBroadcast(intent);
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		setState(PlaybackState.Preparing);
		startForeground(notificationId, buildNotification());
		player.prepareAsync();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setNowPlayingText(getString(R.string.no_track));
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/** A finished track is followed by the next one that the playlist's repeat mode gives. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist == null) {
			stop();
			return;
		}
		int last = playlist.getCurrentIndex();
		// next stays on the track with repeat one track, wraps around with repeat all and stays
		// on the last track with repeat off.
		playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		int index = playlist.getCurrentIndex();
		if (playlist.isValidIndex(index)
				&& (index != last || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
			prepare(playlist.getItem(index), index);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(currentItem);
		}
		return true;
	}

	private void fail(AudioItem item) {
		stop();
		broadcastError(getString(R.string.unable_to_play_track, item.title));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		localBroadcastManager.sendBroadcast(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			positionUpdater.run();
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** A tap opens the screen whose playlist plays: a screen's playlist id is its class name. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			Intent screen = new Intent().setClassName(this, playlist.id)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}

package com.VeldeRel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with the media store and makes it
 * the default sound of that type. Answers with the local broadcast RINGTONE_SET, or ERROR when
 * the track could not be copied or set.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";
	private static final String EXTRA_AUDIO_ITEM = "com.VeldeRel.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.VeldeRel.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.VeldeRel.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.VeldeRel.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.VeldeRel.SetRingtoneService.ERROR";
	/** Time limit for connecting to and reading a remote track, in milliseconds. */
	private static final int TIMEOUT = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ACTION_ERROR;
		if (item != null) {
			try {
				setSound(item, folder, type);
				result = ACTION_RINGTONE_SET;
			} catch (IOException | SecurityException e) {
				Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * From Android 10 the media store makes the file in the folder and the copy is written
	 * through it; before, the copy is written to the folder and then registered.
	 */
	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			throw new IOException("No file name in " + item.uri);
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri sound;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			sound = resolver.insert(table, values);
			if (sound == null) {
				throw new IOException("The media store did not take " + name);
			}
			try {
				copy(open(item, folder), resolver.openOutputStream(sound));
			} catch (IOException | RuntimeException e) {
				resolver.delete(sound, null, null);
				throw e;
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to make " + dir);
			}
			File target = new File(dir, name);
			InputStream in = open(item, folder);
			OutputStream out;
			try {
				out = new FileOutputStream(target);
			} catch (IOException | RuntimeException e) {
				in.close();
				throw e;
			}
			copy(in, out);
			String path = target.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// A copy set before under the same name is registered anew.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			sound = resolver.insert(table, values);
			if (sound == null) {
				throw new IOException("The media store did not take " + path);
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The track's content: an asset in the playlist folder, a remote file, or any other uri
	 * (file, content) through the content resolver.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0
					? folder + "/" + item.uri : item.uri);
		}
		Uri uri = Uri.parse(item.uri);
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			return connection.getInputStream();
		}
		return getContentResolver().openInputStream(uri);
	}
}

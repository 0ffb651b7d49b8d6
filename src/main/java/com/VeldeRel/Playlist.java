package com.VeldeRel;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with a current index that next and previous move under the shuffle
 * and repeat modes. A PlaylistExpander builds it from the station's arrays, and a PlaylistLoader
 * saves it to and loads it from a file in the app's files folder.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why next is called: the user asked for it, or the player finished the current track. */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/** Descriptive fields that the playlist managers copy from a playlist to its expander. */
	static final String[] METADATA = {
		"description", "author", "creator", "title", "category", "image", "info", "location",
		"version", "annotation", "descriptions", "files", "genre", "source", "titles", "trackTypes",
		"website", "baseFolder", "copyright", "descriptionsPrefix", "filesPrefix", "flags",
		"homepage", "imageUri", "imageUrl", "logo", "mediaFolder", "mirror", "options",
		"sourcePath", "station", "thumbFolder", "titlesPrefix", "tracks", "typesPrefix"
	};

	private static Random random;

	/** Identifies the playlist: the class name of the screen that owns it. */
	public String id;
	/** The playlist's name, which is also the path of its asset folder unless folder is set. */
	public String name;
	/** Folder in the app's assets that the asset tracks' uris are relative to. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state when the screen last handed the playlist to the player service. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String description, author, creator, title, category, image, info, location, version,
			annotation, descriptions, files, genre, source, titles, trackTypes, website, baseFolder,
			copyright, descriptionsPrefix, filesPrefix, flags, homepage, imageUri, imageUrl, logo,
			mediaFolder, mirror, options, sourcePath, station, thumbFolder, titlesPrefix, tracks,
			typesPrefix;

	private final List<AudioItem> items;
	private int currentIndex;
	private int[] shuffleOrder;

	Playlist(String id, String name, String folder, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = new ArrayList<>(items);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Prepares the state that playlists share (the random source of shuffle orders). */
	public static synchronized void initialize() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the station's arrays hold tracks, so that the playlist manager expands them and
	 * keeps the result in a file.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();

		return resources.getStringArray(typesRes).length > 0
			&& resources.getStringArray(filesRes).length > 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return null when index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** @return null when index is out of range. */
	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return -1 when the playlist is empty. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** @return the index of the first track that is the same as item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** @return the index of the first track with this uri, or -1. */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: both have the same id. */
	public boolean matches(Playlist other) {
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/** The very same playlist object: a list loaded again with the same tracks is not equal. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/**
	 * Moves to the next track of the play order (the list's order, or a shuffled order of all
	 * tracks). At the end of the order it wraps around with repeat all and stays on the last
	 * track otherwise. With repeat one track, a finished track (AUTOMATIC) stays current.
	 */
	public void next(AdvanceReason reason) {
		if (reason != AdvanceReason.AUTOMATIC || repeatMode != RepeatMode.ONE_TRACK) {
			move(1);
		}
	}

	/** Moves to the previous track of the play order; at its start it wraps only with repeat all. */
	public void previous() {
		move(-1);
	}

	private void move(int step) {
		int size = items.size();

		if (size == 0) {
			return;
		}
		int[] order = playOrder();
		int position = -1;

		for (int i = 0; i < size; i++) {
			if (order[i] == currentIndex) {
				position = i;
			}
		}
		if (position == -1) {
			position = step > 0 ? 0 : size - 1;
		} else {
			position += step;
			if (position < 0 || position >= size) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return;
				}
				position = (position + size) % size;
			}
		}
		currentIndex = order[position];
	}

	/** The list's order, or in shuffle mode a random order of all tracks, kept until it changes. */
	private int[] playOrder() {
		int size = items.size();
		int[] order = new int[size];

		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return order;
		}
		if (shuffleOrder == null || shuffleOrder.length != size) {
			initialize();
			for (int i = size - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int swap = order[i];

				order[i] = order[j];
				order[j] = swap;
			}
			shuffleOrder = order;
		}
		return shuffleOrder;
	}

	/** Copies the METADATA fields of one playlist or expander to another. */
	static void copyMetadata(Object from, Object to) {
		try {
			for (String field : METADATA) {
				to.getClass().getField(field).set(to, from.getClass().getField(field).get(from));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	//=======================================

	/**
	 * Builds a playlist: screens give it a Context, the asset folder, modes and owner, and add the
	 * station's arrays by resource id; playlist managers give it the id and name of the playlist
	 * being expanded, and the arrays themselves. A manager can cancel it while it expands.
	 */
	public static class PlaylistExpander {

		public String id;
		/** The playlist's name; without a folder it is also the asset folder's path. */
		public String name;
		/** Folder in the app's assets that the asset tracks' uris are relative to. */
		public String folder;
		/** Class name of the screen that owns the playlist; its id when id is not set. */
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String description, author, creator, title, category, image, info, location, version,
				annotation, descriptions, files, genre, source, titles, trackTypes, website, baseFolder,
				copyright, descriptionsPrefix, filesPrefix, flags, homepage, imageUri, imageUrl, logo,
				mediaFolder, mirror, options, sourcePath, station, thumbFolder, titlesPrefix, tracks,
				typesPrefix;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the station's four string arrays, given by resource id. */
		public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();

			return expand(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/**
		 * Adds one track per entry of files, with the title, description and track type at the
		 * same index ("stream", "asset" or "remote"). It stops early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.Type.fromName(types[i])));
			}
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id != null ? id : ownerClassName,
					name != null ? name : folder, folder != null ? folder : name, items);

			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			copyMetadata(this, playlist);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	//=======================================

	/**
	 * Saves a playlist to a JSON file in the app's files folder, or loads one from there. The
	 * playlist managers cancel it through its state from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded or saved file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** Writes the playlist given to the constructor to filename in the app's files folder. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();

				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.putOpt("id", playlist.id);
				json.putOpt("name", playlist.name);
				json.putOpt("folder", playlist.folder);
				for (String field : METADATA) {
					json.putOpt(field, Playlist.class.getField(field).get(playlist));
				}
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject()
							.putOpt("uri", item.uri)
							.putOpt("title", item.title)
							.putOpt("description", item.description)
							.putOpt("artist", item.artist)
							.putOpt("album", item.album)
							.putOpt("year", item.year)
							.put("type", item.type.name()));
				}
				json.put("items", array);
				try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException | ReflectiveOperationException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		/**
		 * Reads filename from the app's files folder and sets timestamp to the time it was saved.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
				byte[] buffer = new byte[8192];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				for (int count; (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		/** Builds the playlist that load read. */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();

				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
							text(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));

					item.artist = text(entry, "artist");
					item.album = text(entry, "album");
					item.year = text(entry, "year");
					items.add(item);
				}
				Playlist result = new Playlist(text(json, "id"), text(json, "name"), text(json, "folder"), items);

				for (String field : METADATA) {
					Playlist.class.getField(field).set(result, text(json, field));
				}
				return result;
			} catch (JSONException | IllegalArgumentException | ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}

		private static String text(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}

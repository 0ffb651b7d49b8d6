package com.VeldeRel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is called, and its kind. The tags artist,
 * album and year are filled in once the track's info has been read.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track, named by the station's track-types array: "stream" (a live stream),
	 * "asset" (a file in the app's assets, uri relative to the playlist's folder) or "remote"
	 * (a file at a network address).
	 */
	public enum Type {
		STREAM,
		ASSET,
		REMOTE;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type that a track-types array entry names ("stream", "asset", "remote"). */
		static Type fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item with no uri, title or description, that matches no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.REMOTE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** True when the uri is a network address (remote file or live stream) that can be fetched. */
	public boolean isDownloadable() {
		return type != Type.ASSET;
	}

	/** True when the uri is a network address that means something to others (not an asset). */
	public boolean hasShareableUrl() {
		return type != Type.ASSET;
	}

	/** Same track: same uri, kind, title and description. */
	public boolean isSameAs(AudioItem other) {
		return other != null
			&& type == other.type
			&& TextUtils.equals(uri, other.uri)
			&& TextUtils.equals(title, other.title)
			&& TextUtils.equals(description, other.description);
	}

	/** Same track, or both null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));

			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

package seven.quranmalayalam.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: where it is, what it is called and what its metadata says.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The values of R.array.Podcast9608_track_types name these.
	 */
	public enum TrackType {
		REMOTE("remote"),
		LIVE_STREAM("live_stream"),
		LOCAL_FILE("local_file"),
		ASSET("asset");

		private final String value;

		TrackType(String value) {
			this.value = value;
		}

		public boolean isLiveStream() {
			return (this == LIVE_STREAM);
		}

		/**
		 * The type named by a value of the track types array; REMOTE when the value is unknown.
		 */
		public static TrackType parse(String s) {

			if (s != null) {
				String v = s.trim();
				for (TrackType type : values()) {
					if (type.value.equalsIgnoreCase(v)) return type;
				}
			}
			return REMOTE;
		}
	}

	// FIELDS

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** The date as the metadata gives it (see DateParser). */
	public String date;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType type = TrackType.REMOTE;

	// CONSTRUCTORS

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType type) {

		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {

		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
		String typeName = in.readString();
		type = (typeName != null) ? TrackType.valueOf(typeName) : null;
	}

	// STATIC METHODS

	/**
	 * A placeholder item that matches no track.
	 */
	public static AudioItem empty() {

		return new AudioItem("", "", "", TrackType.REMOTE);
	}

	/**
	 * Whether a and b are the same track; false when either is null.
	 */
	public static boolean same(AudioItem a, AudioItem b) {

		return (a != null) && a.matches(b);
	}

	// METHODS

	/** A remote file or a live stream. */
	public boolean isRemote() {
		return (type == TrackType.REMOTE) || (type == TrackType.LIVE_STREAM);
	}

	public boolean isLocalFile() {
		return (type == TrackType.LOCAL_FILE);
	}

	public boolean isAsset() {
		return (type == TrackType.ASSET);
	}

	/**
	 * Whether other is the same track, that is has the same uri.
	 */
	public boolean matches(AudioItem other) {

		return (other != null) && (uri != null) && uri.equals(other.uri);
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) &&
				ObjectUtils.areEqual(title, other.title) &&
				ObjectUtils.areEqual(description, other.description) &&
				ObjectUtils.areEqual(artist, other.artist) &&
				ObjectUtils.areEqual(album, other.album) &&
				ObjectUtils.areEqual(date, other.date) &&
				(duration == other.duration) &&
				(type == other.type);
	}

	@Override
	public int hashCode() {

		return Arrays.hashCode(new Object[] { uri, title, description, artist, album, date, duration, type });
	}

	// PARCELABLE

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
		dest.writeString(date);
		dest.writeInt(duration);
		dest.writeString((type != null) ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

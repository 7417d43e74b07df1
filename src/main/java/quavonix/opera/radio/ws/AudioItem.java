package quavonix.opera.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an audio file in the playlist's asset folder, an audio file at a
 * URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where the track's audio comes from. */
    public enum Source {
        ASSET, URL, STREAM;

        /** Is the track a live stream, which can be neither downloaded nor sought? */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String title;
    /** The URL of a file or stream, or the file name of an asset in the playlist's folder. */
    public String url;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Can the track be downloaded into the audio cache? Only whole files at a URL can. */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /** Does the URL mean something outside the app? An asset's file name does not. */
    public boolean isUrlShareable() {
        return source != Source.ASSET && url != null && !url.isEmpty();
    }

    /** Is this the same track as the other: the same audio from the same source? */
    public boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && url != null && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

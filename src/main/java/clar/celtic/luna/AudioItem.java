/*
 * Plain track data passed between screens and services as a Parcelable. The matching helpers
 * decide which tracks count as the same, and the stream-type checks decide where url is read from
 * and whether the track may be cached or shared.
 */
package clar.celtic.luna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is the asset file name (relative to the playlist's folder) for a
 * bundled file, else the remote address.
 */
public class AudioItem implements Parcelable {
    public String title;
    /**
     * The constructor does not set album, artist or year; they stay null until assigned.
     */
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public StreamType streamType;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** An item that matches no track. */
    public static AudioItem createEmpty() {
        return new AudioItem("", "", "", StreamType.STREAM);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /** Same address, type and title; false for null. */
    public boolean matches(AudioItem other) {
        // description, album, artist and year are ignored, so two items that differ only in those
        // fields match.
        return other != null && streamType == other.streamType
                && equal(url, other.url) && equal(title, other.title);
    }

    public boolean isAssetFile() {
        return streamType == StreamType.FILE;
    }

    /** A remote audio file, which can be kept in the download cache. */
    public boolean isDownloadable() {
        return streamType == StreamType.STREAM;
    }

    /** A remote item, whose URL is worth sharing. */
    public boolean hasStreamUrl() {
        // Unlike isDownloadable, any type other than FILE counts here, but only with a non-empty
        // url.
        return streamType != StreamType.FILE && url != null && url.length() > 0;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order.
        // streamType must be non-null here, because name() is called on it.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first four reads line up with
            // url, title, description and stream type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

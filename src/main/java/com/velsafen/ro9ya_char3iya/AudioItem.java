/*
 * Holds one playlist entry and decides where it is played from. Assets are FILE items without an
 * http or https address, and downloadable items are remote and not live streams. isSame compares
 * addresses loosely, while equals compares most fields exactly. The item also travels in a Parcel,
 * written and read in the same field order.
 */
package com.velsafen.ro9ya_char3iya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of a file track names an asset of the playlist's folder; the
 * others are addresses on the web.
 */
public class AudioItem implements Parcelable {

    /** The track types, as the values of the Audio54462_track_types array name them. */
    public enum Type {
        FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // A null name defaults to FILE. Any other name is trimmed and upper-cased, so " stream
            // " gives STREAM, and an unknown name throws IllegalArgumentException.
            return name == null ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Its uri is empty, so isRemote is false and it counts as an asset.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String shoutcast;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.FILE && !isRemote();
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Both null, or the same track address. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trims a uri and drops a trailing slash, so two spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // shoutcast is not compared, so items that differ only there are equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Equal items always have equal uris, so this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(shoutcast);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote. Uri, title and description go to the
            // constructor, and type is set last from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

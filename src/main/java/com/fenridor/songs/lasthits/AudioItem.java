/*
 * Carries a track's display text, its location and its tag fields, and crosses component
 * boundaries as a Parcelable. Equality and hashing cover every field, so two items match only when
 * title, url, description, the three tags and type all agree. The url helpers sort an item into
 * remote or bundled, which the player uses to pick between streaming and opening an asset.
 */
package com.fenridor.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. The url is either a remote http(s) address or the name of a file
 * bundled in the assets under the playlist's folder.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance, handed out by every empty() call: all text fields null and type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other shifts values into the wrong fields. type comes back through valueOf on the name
     * written last.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The part after the last '/', or the whole url when it has none.
     */
    public static String fileNameOf(String url) {
        if (url == null) {
            return null;
        }

        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        return Equality.areEqual(a, b);
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isRemote() {
        if (url == null) {
            return false;
        }

        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // A bundled file: the url is its name under the playlist folder in the assets.
    public boolean hasSource() {
        // An item with no url counts as neither remote nor bundled.
        return hasUrl() && !isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;
        return Equality.areEqual(title, other.title)
                && Equality.areEqual(url, other.url)
                && Equality.areEqual(description, other.description)
                && Equality.areEqual(artist, other.artist)
                && Equality.areEqual(album, other.album)
                && Equality.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items always share a hash;
        // Arrays.hashCode accepts null elements.
        return Arrays.hashCode(new Object[] {title, url, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type is written as its enum name, so it must be non-null when the item is parcelled.
        dest.writeString(type.name());
    }
}

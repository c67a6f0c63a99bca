package com.fenroria.mp3dangdutreggaeoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from (uri), what the list shows (title, description)
 * and the tags read from the track (artist, album, year). Parcelable, so it travels in intents
 * and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. LOCAL: an asset path relative to the playlist folder; REMOTE: a
     * file over http(s); LIVE: an http(s) stream without an end; PLAYLIST: an .m3u or .pls file
     * that the expander turns into the tracks it lists.
     */
    public enum Type {
        LOCAL, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The track-type strings of the resource arrays; anything else is LOCAL. */
        static Type fromString(String s) {
            if ("remote".equals(s)) {
                return REMOTE;
            } else if ("live".equals(s)) {
                return LIVE;
            } else if ("playlist".equals(s)) {
                return PLAYLIST;
            }
            return LOCAL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.LOCAL);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean hasUri() {
        return uri != null && !uri.isEmpty();
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    public boolean hasLocalAsset() {
        return type == Type.LOCAL;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    public static AudioItem empty() {
        return EMPTY;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

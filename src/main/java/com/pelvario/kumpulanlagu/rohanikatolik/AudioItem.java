/*
 * A plain data holder for one track. The screens and AudioService compare tracks with areSame and
 * route them with the type checks. The Parcelable pair writes and reads the seven fields in one
 * fixed order. type may be null, and the parcel code keeps that null across a round trip.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name, a file URL or a stream URL, depending on the
 * type. Parcelable so that it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A non-null placeholder that matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * True when both refer to the same track (same uri, title and type). Either may be null; two
     * nulls count as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // description, album, artist and year are ignored, so two items that differ only there
        // count as the same track. A null uri matches only another null uri.
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title) && a.type == b.type;
    }

    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * Remote files and live streams are played from the network.
     */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /**
     * The file is in the APK assets.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files may be downloaded into the cache.
     */
    public boolean isCacheable() {
        // A STREAM item is remote but returns false here, so live streams are played and never
        // downloaded.
        return type == TrackType.URL;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The enum name is written rather than its ordinal. A parcel carrying a name that no
        // longer exists makes valueOf throw when it is read.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so these three reads take uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName == null ? null : TrackType.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Describes one playlist track and carries it between components as a Parcelable. The source
 * decides how a player opens the uri and whether the track can be cached or shared, while identity
 * between items rests on the uri alone. The parcel holds title, uri, description, artist, album,
 * year and the source name in that order, and createFromParcel must read them back in the same
 * order.
 */
package com.miritix.titi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset is its file name inside the playlist's folder of
 * the assets; a remote file or a stream has a full URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: a bundled asset, a remote file that can be downloaded, or a live
     * stream.
     */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Every caller of empty() gets this same object, and its fields are public, so a write to it
     * would show everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    /**
     * Items built with the no-argument constructor count as assets until a source is set.
     */
    public Source source = Source.ASSET;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The name written by writeToParcel is turned back into its constant; valueOf throws
            // for any string that names no Source.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * True when the uri is worth sharing: a remote file or stream, not an asset.
     */
    public boolean hasLink() {
        return source != Source.ASSET && uri != null && uri.length() > 0;
    }

    /**
     * True for a remote file, which can be downloaded and kept.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Follows isSameTrack: a null other, or a null uri on this item, gives false.
        return isSameTrack(this, other);
    }

    /**
     * True when both are given and have the same uri.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Titles and sources are ignored, so entries of different playlists with equal uris are
        // one track; AudioService.play relies on this to keep a loaded track going.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    /**
     * The one shared empty item (no uri, no title).
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }
}

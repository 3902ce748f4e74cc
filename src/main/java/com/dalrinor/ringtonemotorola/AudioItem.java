/*
 * Describes one playlist track and carries it between Android components as a Parcelable.
 * SourceType decides where a track comes from, from a type word or, failing that, from the uri's
 * form, and the identity checks compare only source and uri. writeToParcel and CREATOR must write
 * and read the same fields in the same order.
 */
package com.dalrinor.ringtonemotorola;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is its file name inside the playlist folder; a local
 * file's uri is its path; a remote track's or live stream's uri is its web address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-types arrays name these in lower case.
     */
    public enum SourceType {
        ASSET, FILE, REMOTE, LIVE;

        /**
         * @return true for a live stream, which has no end and cannot be downloaded whole
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @param type a track type such as "asset", "file", "remote" or "live"; may be null
         * @param uri  the track's uri, used when the type names none of these
         * @return the source type
         */
        public static SourceType fromType(String type, String uri) {
            if (type != null) {
                for (SourceType t : values()) {
                    // Matching trims and ignores case, so " Remote " gives REMOTE; an unknown word
                    // falls through to the uri checks.
                    if (t.name().equalsIgnoreCase(type.trim())) {
                        return t;
                    }
                }
            }
            if (uri != null && uri.contains("://") && !uri.startsWith("file:")) {
                return REMOTE;
            }
            return uri != null && (uri.startsWith("/") || uri.startsWith("file:")) ? FILE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    public AudioItem(String uri, String title, String description, SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null source becomes ASSET, so source is non-null after construction.
        this.source = source != null ? source : SourceType.ASSET;
    }

    /**
     * @return an item with no uri, which is the same as no real track
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", SourceType.ASSET);
    }

    /**
     * @return true when both are null or both name the same track
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // E.g. null and null gives true; null and an item gives false.
        return a == null || b == null ? a == b : a.isSameAs(b);
    }

    /**
     * @return true when the other item is the same track: same source and uri
     */
    public boolean isSameAs(AudioItem other) {
        // Title, description, artist, album and year are ignored; a null uri matches only a null
        // uri.
        return other != null && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /**
     * @return true for a track bundled in the app's assets
     */
    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /**
     * @return true for a track fetched over the network (remote file or live stream)
     */
    public boolean isDownloadable() {
        return source == SourceType.REMOTE || source == SourceType.LIVE;
    }

    /**
     * @return true when the uri is a web address worth sharing with the title
     */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in createFromParcel exactly, as a Parcel has no
        // field names.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The source goes by its enum name and is read back with valueOf.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Passing null sets source to ASSET for now; the real value is read last, below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

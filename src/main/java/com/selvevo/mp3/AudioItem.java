package com.selvevo.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name (relative to Playlist.folder) for ASSET
 * tracks, otherwise a network address.
 */
public class AudioItem implements Parcelable {

    /**
     * The words of the Audio4520NN_track_types arrays, in upper case. M3U names a remote M3U
     * playlist that Playlist.Builder expands into its tracks.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, M3U;

        /**
         * Only STREAM counts as live; an M3U item does not.
         */
        public boolean isLiveStream() {return (this == STREAM);}
    }

    public String title, artist, album, year, uri, description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same as no other item.
     */
    public static AudioItem empty() {return (new AudioItem(null, null, null, null));}

    public boolean isAsset() {return (type == TrackType.ASSET);}

    /**
     * A remote file that can be saved whole; live streams cannot.
     */
    public boolean isDownloadable() {return (type == TrackType.FILE);}

    /**
     * An item with a null type is neither an asset nor remote.
     */
    public boolean isRemote() {return (null != type && type != TrackType.ASSET);}

    /**
     * Items are the same track when they have the same uri.
     */
    public boolean isSameAs(AudioItem item) {return ((null != item) && (null != uri) && uri.equals(item.uri));}

    /**
     * Two nulls are the same. A non-null item with a null uri is not the same even as itself.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {return ((null == a) ? (null == b) : a.isSameAs(b));}

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here fixes the indices createFromParcel reads: 0 uri, 1 title, 2 description,
        // 3 artist, 4 album, 5 year, 6 type name.
        out.writeStringArray(new String[]{uri, title, description, artist, album, year,
                (null != type) ? type.name() : null});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String[] fields = in.createStringArray();
            // A type name that is no TrackType constant makes valueOf throw
            // IllegalArgumentException.
            final AudioItem item = new AudioItem(fields[0], fields[1], fields[2], (null != fields[6]) ? TrackType.valueOf(fields[6]) : null);
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            return (item);
        }

        @Override
        public AudioItem[] newArray(int size) {return (new AudioItem[size]);}
    };
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type tells an asset, a local file, a remote file and a live
 * stream apart; the screens keep it in their instance state.
 */
public class AudioItem implements Parcelable
{
    /** The kinds of track named by the *_track_types arrays. */
    public enum TrackType
    {
        /**
         * The names are used by parse and by the Parcel round trip through valueOf, so renaming a
         * constant breaks both.
         */
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** Reads a *_track_types entry such as "asset" or "live_stream"; unknown ones are assets. */
        public static TrackType parse(final String value)
        {
            for (final TrackType type : values())
            {
                // The match is case-insensitive on the trimmed value, so " Live_Stream" gives
                // LIVE_STREAM. A null value is treated as "" and matches nothing.
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim()))
                {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Every call to empty() returns this one shared object, whose fields are public.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** A remote file that the audio cache may download. */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /** Remote files and streams have a URI worth sharing. */
    public boolean hasShareableUri()
    {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isSameTrack(final AudioItem other)
    {
        // Two items are the same track when their type and URI match. Titles and other text are
        // not compared, and two null URIs count as equal.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean isSameTrack(final AudioItem a, final AudioItem b)
    {
        // Two nulls count as the same track, but a null and an item do not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // type, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must not be null here, because name() is called on it.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            // Java evaluates the arguments from left to right, so the three reads take uri, title
            // and description in the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}

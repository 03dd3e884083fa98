package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import java.util.Locale;

/**
 * What a track-info task found: the status of a live stream (from its "7.html" status page) or
 * the tags of an asset or a file. The shared empty instance, compared with ==, means "no info".
 */
public class TrackInfo
{
    /**
     * The only "no info" instance: callers test it with ==, so an empty TrackInfo made elsewhere
     * does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** Non-zero when the stream is online. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    String songTitle = "";

    TrackInfo()
    {
    }

    /**
     * Reads a stream's status page. Inside its body: current listeners, status, peak, max and
     * unique listeners, bitrate and song title, comma-separated (the title may hold commas).
     *
     * @throws IllegalArgumentException when the text is no status page
     */
    public TrackInfo(final String statusText)
    {
        String text = statusText;
        final String lower = text.toLowerCase(Locale.US);
        // The tags are matched in a lower-cased copy, so any case of <body> and </body> is found.
        final int body = lower.indexOf("<body");
        if (body >= 0)
        {
            final int end = lower.indexOf("</body>", body);
            // The body starts after the '>' that closes the opening tag, so the tag may carry
            // attributes. With no </body>, the rest of the text is used.
            text = text.substring(text.indexOf('>', body) + 1, end < 0 ? text.length() : end);
        }

        // Limit 7 keeps every comma after the sixth in the title. "3,1,10,100,5,128,Song, Live"
        // gives the title "Song, Live".
        final String[] fields = text.trim().split(",", 7);
        if (fields.length < 7)
        {
            throw new IllegalArgumentException("Not a status page: " + statusText);
        }
        // A non-numeric field throws NumberFormatException, which is an IllegalArgumentException
        // like the one documented.
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /**
     * Always the same instance, so == against it tells "no info".
     */
    public static TrackInfo empty()
    {
        return EMPTY;
    }

    /** The stream's current song, or a file's title tag; "" when there is none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}

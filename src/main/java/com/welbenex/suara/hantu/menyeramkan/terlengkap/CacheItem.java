package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/** One entry of the audio cache, keyed by the track's source URI. */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * One instance shared by every caller of empty(), so changing a field here would change what
     * every unknown key reports.
     */
    private static final CacheItem EMPTY = new CacheItem();

    // true while the downloaded file can be played from the cache directory
    public boolean available;
    // name of the file inside the cache directory, "" until a download is queued
    public String fileName = "";
    /**
     * NONE until the cache acts on the track; it matches the blank fileName of a new item.
     */
    public CacheState state = CacheState.NONE;
    // last position (index) the screens stored for the track
    public int progress;

    /** The shared item answered for keys the cache does not hold; read it, never change it. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}

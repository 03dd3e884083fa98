package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and hands it to the listener on the main thread.
 * After cancel(true) the result reaches no one.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
    private final TrackInfoListener listener;

    TrackInfoTask(final TrackInfoListener listener)
    {
        this.listener = listener;
    }

    /**
     * AsyncTask does not call this after cancel(), so a cancelled task never reaches the listener.
     */
    @Override
    protected void onPostExecute(final TrackInfo info)
    {
        listener.onTrackInfo(info);
    }

    /**
     * Reads the title, artist, album and year tags of the retriever's source, then releases it.
     * A source with none of them gives TrackInfo.empty().
     */
    static TrackInfo readTags(final MediaMetadataRetriever retriever)
    {
        // The finally releases the retriever even when extraction throws, so callers must not use
        // it after this.
        try
        {
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Only when all four are missing; a single tag gives a full instance with "" in the
            // others.
            if (title == null && artist == null && album == null && year == null)
            {
                return TrackInfo.empty();
            }

            final TrackInfo info = new TrackInfo();
            info.songTitle = title != null ? title : "";
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        }
        finally
        {
            release(retriever);
        }
    }

    /**
     * release() declares IOException. It is printed and swallowed, so callers need no handling.
     */
    static void release(final MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }
}

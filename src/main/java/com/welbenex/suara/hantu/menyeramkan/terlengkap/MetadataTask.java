package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by its URI: a local file path or a remote file's URL.
 */
public class MetadataTask extends TrackInfoTask<String>
{
    public MetadataTask(final TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... uris)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Setting the source can throw a RuntimeException for input the retriever cannot read.
            retriever.setDataSource(uris[0]);
        }
        catch (final RuntimeException e)
        {
            // Missing or not a media file the retriever can read: no tags
            release(retriever);
            return TrackInfo.empty();
        }
        // The retriever is released here only when the source could not be set; otherwise readTags
        // receives it.
        return readTags(retriever);
    }
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The task closes the descriptor it is given.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(final TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files)
    {
        // Only the first descriptor is read. An empty argument array throws here.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick this asset's slice out of the package file that the
            // descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
        catch (final RuntimeException e)
        {
            // Not a media file the retriever can read: no tags
            release(retriever);
            return TrackInfo.empty();
        }
        finally
        {
            try
            {
                // Closed on both the success path and the failure path. The retriever no longer
                // needs it once setDataSource returns.
                file.close();
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }
}

/*
 * Started by ImageCache.loadDrawable with the cache as its parameter. It opens the asset through
 * the cache's application context, decodes it, stores the drawable in the cache and returns it.
 * Back on the main thread, the drawable is shown only if the view's tag still names this asset
 * path.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Decodes an asset image off the main thread and shows it in its view if the view still waits for it. */
public class LoadBitmapTask extends AsyncTask<ImageCache, Void, BitmapDrawable>
{
    private final ImageView imageView;
    private final String assetPath;

    public LoadBitmapTask(final ImageView imageView, final String assetPath)
    {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(final ImageCache... caches)
    {
        final ImageCache cache = caches[0];
        // The stream is closed whichever way the block ends; an asset that cannot be opened yields
        // null, so nothing is cached and the view is left as it is.
        try (InputStream in = cache.context.getAssets().open(assetPath))
        {
            final BitmapDrawable drawable = new BitmapDrawable(cache.context.getResources(), BitmapFactory.decodeStream(in));
            // Cached on the background thread before onPostExecute, so later lookups of the path
            // hit even when no view takes the result.
            cache.put(assetPath, drawable);
            return drawable;
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final BitmapDrawable drawable)
    {
        // A view whose tag now names another path, or was cleared, ignores this stale result.
        if (drawable != null && assetPath.equals(imageView.getTag()))
        {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}

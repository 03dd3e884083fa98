package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/** Keeps the decoded gallery thumbnails, loading missing ones with a LoadBitmapTask. */
public final class ImageCache
{
    private static final int MAX_ENTRIES = 64;

    private static ImageCache instance;

    final Context context;

    /**
     * Bounded by count, not bytes: at most 64 drawables, with the least recently used dropped
     * first.
     */
    private final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>(MAX_ENTRIES);

    private ImageCache(final Context context)
    {
        // The application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so two first calls cannot build two caches. The context passed on any later
     * call is ignored.
     */
    public static synchronized ImageCache getInstance(final Context context)
    {
        if (instance == null)
        {
            instance = new ImageCache(context);
        }
        return instance;
    }

    /** The cached drawable of the asset, or null after starting the task that loads it. */
    public BitmapDrawable loadDrawable(final String assetPath, final LoadBitmapTask task)
    {
        final BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable == null)
        {
            // Each call for a path that is still missing starts its own task; the last put for
            // that path wins.
            task.executeOnExecutor(LoadBitmapTask.THREAD_POOL_EXECUTOR, this);
        }
        return drawable;
    }

    void put(final String assetPath, final BitmapDrawable drawable)
    {
        drawables.put(assetPath, drawable);
    }
}

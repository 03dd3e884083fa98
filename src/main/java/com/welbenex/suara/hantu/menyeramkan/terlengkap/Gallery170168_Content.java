/*
 * Shows one full-size photo. It takes the file name at the "index_position" extra (0 when absent)
 * from the gallery's string array and asks the shared ImageCache for it. A cached drawable is
 * shown at once; otherwise the cache starts the LoadBitmapTask, which fills the view later.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The photo detail screen of Gallery170168: shows the full photo at the "index_position" extra.
 */
public class Gallery170168_Content extends AndromoActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery170168_activity_title);

        final String[] photoFiles = getResources().getStringArray(R.array.Gallery170168_photo_files);
        final int position = getIntent().getIntExtra("index_position", 0);
        final ImageView photo = (ImageView) findViewById(R.id.photo);
        // An out-of-range position leaves the photo view empty.
        if (position >= 0 && position < photoFiles.length)
        {
            final String localUrl = "Gallery170168/gallery_8/" + photoFiles[position];
            // Tagging before the lookup lets LoadBitmapTask accept its result for this view.
            photo.setTag(localUrl);
            final BitmapDrawable drawable = ImageCache.getInstance(this).loadDrawable(localUrl, new LoadBitmapTask(photo, localUrl));
            if (drawable != null)
            {
                photo.setImageDrawable(drawable);
                photo.setTag(null);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_detail);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
}

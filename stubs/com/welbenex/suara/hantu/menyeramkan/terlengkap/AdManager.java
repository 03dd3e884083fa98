package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reached, so the screens' ad container
 * (R.id.contentAdLayout) is hidden and no ad is shown.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadAd(final Activity activity, final LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset()
    {
    }
}

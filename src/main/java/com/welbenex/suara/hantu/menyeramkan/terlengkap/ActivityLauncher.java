/*
 * Starts an activity from the given Activity and intent; when no installed activity matches the
 * intent, the ActivityNotFoundException is logged as a warning and not passed on to the caller.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/** Starts a screen of the app. */
public final class ActivityLauncher
{
    private ActivityLauncher()
    {
    }

    public static void launch(final Activity activity, final Intent intent)
    {
        try
        {
            activity.startActivity(intent);
        }
        catch (final ActivityNotFoundException e)
        {
            Log.w("ActivityLauncher", "No activity for " + intent, e);
        }
    }
}

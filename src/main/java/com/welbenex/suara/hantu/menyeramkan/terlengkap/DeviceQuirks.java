package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.content.Intent;

/** How the device lets a photo become the wallpaper. */
public final class DeviceQuirks
{
    private DeviceQuirks()
    {
    }

    /** The "set as" chooser (ACTION_ATTACH_DATA) lets the user's wallpaper app crop the photo. */
    public static boolean requiresChooser()
    {
        return true;
    }

    /** No other wallpaper picker is known to take the photo when no app handles ACTION_ATTACH_DATA. */
    public static boolean hasFallback()
    {
        return false;
    }

    /** Opens the system's own wallpaper picker. */
    public static void openFallback(final Activity activity)
    {
        // ACTION_SET_WALLPAPER carries no photo, so the user picks the new wallpaper inside
        // whichever app is chosen.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}

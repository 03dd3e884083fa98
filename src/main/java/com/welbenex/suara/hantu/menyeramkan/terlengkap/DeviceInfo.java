package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.os.Build;

/** Facts about the device that decide which gallery actions are offered. */
public final class DeviceInfo
{
    private DeviceInfo()
    {
    }

    /** WallpaperManager came with Android 2.0; older systems cannot set a wallpaper. */
    public static boolean isWallpaperRestricted()
    {
        // ECLAIR is API level 5; only lower levels report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}

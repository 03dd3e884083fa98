package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;

/** Looks up the app's name for the screens. */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /** The string id of the app's name. */
    public static int getAppNameId(final Context context)
    {
        // labelRes is 0 when the manifest label is not a string resource, so the app_name resource
        // is used instead.
        final int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : R.string.app_name;
    }

    /** The app's name, read from the string id that getAppNameId gave. */
    public static String getAppName(final Context context, final int nameId)
    {
        return context.getString(nameId);
    }
}

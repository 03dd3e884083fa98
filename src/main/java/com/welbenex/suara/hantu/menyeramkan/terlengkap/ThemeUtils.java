package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the screen's theme for the playback controls. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour the theme attribute names (a colour or a colour resource), 0 if it has none. */
    public static int getAttributeColor(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // An inline colour: data already holds the ARGB value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        // Otherwise a colour resource, such as a state list, whose default colour is taken. A
        // result of 0 can't be told apart from transparent black.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource (e.g. a style) the theme attribute refers to, 0 if none. */
    public static int getAttributeResourceId(final Context context, final int attr)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int id = a.getResourceId(0, 0);
        // The TypedArray is recycled after reading, and is not used again.
        a.recycle();
        return id;
    }

    public static Context createThemedContext(final Context context, final int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text and icon colour of the themed context (the toolbar's). */
    public static int getActiveColor(final Context themed)
    {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabled alpha, for indicators that are off. */
    public static int getInactiveColor(final Context themed, final int activeColor)
    {
        final TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Scales only the alpha byte and keeps RGB. For example an active alpha of 255 with
        // disabledAlpha 0.5 gives round(127.5) = 128, so 0x80 takes the top byte. 0.5 is used when
        // the theme has no disabledAlpha.
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
    }
}

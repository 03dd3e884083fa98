/*
 * Base for the app's screens: onCreate calls the subclass's setContentView hook, then hides the
 * support action bar or shows it with Up turned on only when a parent screen class can be loaded.
 * Parent lookup goes through findParentClass, which tries the names from getParentClassNamesArray
 * in order. One second after onCreate a Handler runs onDelayedAdLoad, and onDestroy removes that
 * callback; onPostCreate hands the theme's toolbar colours to onToolbarSwatchReady.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: sets the content through the setContentView() hook, sets up the
 * toolbar with Up navigation to a reachable parent screen, and loads the ad a little after start.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * 1000 ms, so onDelayedAdLoad runs about one second after onCreate posts it.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();

    /**
     * One shared Runnable, so removeCallbacks in onDestroy matches the one that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /** Finds out whether an activity's parent screen can be reached for Up navigation. */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /** True when one of the activity's parent classes exists in this theme family. */
        boolean isReachable(final Activity activity, final String themeFamily)
        {
            return findParentClass(activity) != null;
        }
    }

    /**
     * Returns the first name that Class.forName can load; for {"a.Missing", "a.Home"} that is
     * a.Home. A non-AndromoActivity, a null array, an empty array or no loadable name gives null.
     */
    static Class<?> findParentClass(final Activity activity)
    {
        if (!(activity instanceof AndromoActivity))
        {
            return null;
        }
        final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null)
        {
            return null;
        }
        for (final String name : names)
        {
            try
            {
                return Class.forName(name);
            }
            catch (final ClassNotFoundException e)
            {
                // Try the next parent.
            }
        }
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Content is set first, so subclasses that call findViewById right after super.onCreate
        // find their views.
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        // Null when the theme has no action bar; then neither Up nor hiding is applied.
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** The toolbar colour is handed over once the screen's onCreate has built its views. */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null && isToolbarEnabled())
        {
            // Attributes missing from the theme fall back to 0 for the toolbar colour and to
            // opaque white for the text colour.
            final TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
            onToolbarSwatchReady(colors.getColor(0, 0), colors.getColor(1, 0xFFFFFFFF));
            // Recycled only after both reads; the array cannot be read afterwards.
            colors.recycle();
        }
    }

    @Override
    public void onDestroy()
    {
        // Removed before super.onDestroy so a pending ad load never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Each screen calls setContentView(R.layout.…) here. */
    protected abstract void setContentView();

    protected void setToolbarTitle(final int resId)
    {
        setTitle(resId);
    }

    /**
     * Not an override of Activity.onCreateOptionsMenu(Menu); subclasses call it and return its
     * result, which is always true here so the menu is shown.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showBaseItems)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            final Intent intent = new Intent(this, findParentClass(this));
            // CLEAR_TOP closes the screens above an existing instance of the parent in the task,
            // and finish() removes this one as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(final int color, final int textColor)
    {
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        // Default list of parent class names, tried in order by findParentClass.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return findParentClass(this) != null;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }
}

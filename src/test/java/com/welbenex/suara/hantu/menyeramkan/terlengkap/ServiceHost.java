package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services for a screen as Android would: bindService reaches the real
 * AudioService and AudioCacheService, and deliver() hands each started service its intent.
 */
final class ServiceHost
{
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /** Started intents for no service of the app, such as the system's. */
    final List<Intent> others = new ArrayList<Intent>();
    /** Every intent deliver() took, in order. */
    final List<Intent> started = new ArrayList<Intent>();

    ServiceHost()
    {
        // Each binding is kept for its intent, so a bind with another action finds none; hence the
        // second entry for the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Audio376407 binds the cache service with its START action
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    void deliver()
    {
        // Idle first so startService calls still posted to the main thread are queued before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, so services started while one intent is handled are
        // handled in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            started.add(intent);
            final Class<?> service;
            try
            {
                // An intent without a component gets Object.class, which matches no branch but the
                // last and lands in others.
                service = intent.getComponent() != null ? Class.forName(intent.getComponent().getClassName()) : Object.class;
            }
            catch (final ClassNotFoundException e)
            {
                // A component naming a class that does not exist fails the run.
                throw new AssertionError(e);
            }
            if (service == AudioService.class)
            {
                // Every start uses flags 0 and start id 1.
                audio.onStartCommand(intent, 0, 1);
            }
            else if (service == AudioCacheService.class)
            {
                // Robolectric also lists the intent that bindService was given, without an action.
                if (intent.getAction() != null)
                {
                    cache.onStartCommand(intent, 0, 1);
                }
            }
            else if (IntentService.class.isAssignableFrom(service))
            {
                // Each IntentService intent gets a new service instance that handles only that
                // intent.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            else
            {
                others.add(intent);
            }
            // Idle after each intent so its broadcasts and posts run before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The intents deliver() took for one service, in order. */
    List<Intent> startedFor(final Class<?> service)
    {
        final List<Intent> intents = new ArrayList<Intent>();
        for (final Intent intent : started)
        {
            // Only explicit intents count, matched by full class name.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
            {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The last word of each action started for a service, such as a playlist manager's "[LOAD, EXPAND]". */
    String jobs(final Class<?> service)
    {
        final List<String> jobs = new ArrayList<String>();
        for (final Intent intent : startedFor(service))
        {
            // An action such as "x.y.LOAD" gives "LOAD"; one without a dot is kept whole, and a
            // null action throws.
            jobs.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return jobs.toString();
    }

    /** The play modes the screens keep. */
    SharedPreferences modes()
    {
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    /** Gives or refuses the app the right to write system settings. */
    void writeSettings(final int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The row at a position of a screen's list, laid out on a 480x800 screen. */
    static View row(final Activity screen, final int position)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 480x800 measure and layout makes the list bind its rows; a position not laid
        // out gives no holder and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context-menu entry of a group for the track at a position, as a row's long press makes it. */
    static RoboMenuItem contextItem(final int group, final int position)
    {
        // The track position is the item id.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Adds each local broadcast that matches the filter to the list. */
    static void listen(final IntentFilter filter, final List<Intent> into)
    {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                into.add(intent);
            }
        }, filter);
    }
}

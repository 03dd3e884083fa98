package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    ServiceHost()
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    void deliver() throws ClassNotFoundException
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            final Class<?> service = intent.getComponent() != null ? Class.forName(intent.getComponent().getClassName()) : Object.class;
            if (service == AudioService.class)
            {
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
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            else
            {
                others.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

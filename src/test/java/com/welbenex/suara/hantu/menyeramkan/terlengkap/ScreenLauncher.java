package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the screen named by -Dscreen=NAME as Android would, with Robolectric as the host: draws
 * its window to target/screens/NAME.png and prints the texts it shows. Run through the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher
{
    @Test
    public void start() throws Exception
    {
        final String name = System.getProperty("screen", "Gallery170168");
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        // The audio screens bind these; they answer with their real binders, as on a device
        final Application app = RuntimeEnvironment.getApplication();
        final Map<String, Service> services = new HashMap<>();
        final List<Intent> binds = new ArrayList<>();
        for (final Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class))
        {
            final Service service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            final Intent bind = type == AudioService.class ? new Intent(AudioService.ACTION_START, null, app, type) : new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
            binds.add(bind);
        }
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            startServices(services, binds);
        }
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " drawn to " + file);
        printTexts(root);
    }

    /** Hands the intents the screen started to their services (an IntentService handles each in a new instance). */
    @SuppressWarnings("unchecked")
    private static void startServices(final Map<String, Service> services, final List<Intent> binds) throws ClassNotFoundException
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // Robolectric lists bindService intents among the started ones; a bind starts nothing
            if (binds.stream().anyMatch(intent::filterEquals))
            {
                continue;
            }
            final String name = intent.getComponent().getClassName();
            final Class<?> type = Class.forName(name);
            if (IntentService.class.isAssignableFrom(type))
            {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            }
            else if (services.containsKey(name))
            {
                services.get(name).onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void printTexts(final View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

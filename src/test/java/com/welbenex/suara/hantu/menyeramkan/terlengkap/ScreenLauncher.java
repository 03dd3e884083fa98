/*
 * Renders one activity, chosen by a system property, inside Robolectric and reports what it shows.
 * start() resolves the name to a class in this package and creates a ServiceHost before building
 * the activity, so that its service binds reach the real services. It then gives started services
 * twenty rounds of 50 ms to be delivered, draws the decor view to a PNG and walks the view tree
 * printing every visible non-empty text.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
        // Without -Dscreen, the gallery screen is drawn.
        final String name = System.getProperty("screen", "Gallery170168");
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        // This must come before the activity is built, because its constructor registers the bind
        // targets the screen connects to.
        final ServiceHost services = new ServiceHost();
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            services.deliver();
        }
        final View root = activity.getWindow().getDecorView();
        // The size is at least 1x1, because createBitmap rejects a zero width or height, such as
        // an unlaid-out window.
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

    private static void printTexts(final View view)
    {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // are not printed.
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

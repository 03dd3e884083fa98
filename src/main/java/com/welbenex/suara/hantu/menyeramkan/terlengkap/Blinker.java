package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread at a steady beat, e.g. to blink the time text while paused. */
public class Blinker
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public final void run()
        {
            // tick only reschedules itself while running, so once stop runs, the chain ends.
            if (running)
            {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(final Runnable toggle)
    {
        this.toggle = toggle;
    }

    public void start()
    {
        // The guard keeps a second start from beginning a second chain, which would double the
        // beat.
        if (!running)
        {
            running = true;
            // The first toggle runs on a later pass of the main loop, not inside start.
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        // This removes a tick that is already queued. The running flag ends any tick that still
        // gets to run.
        handler.removeCallbacks(tick);
    }
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that PendingIntents made one after another do not replace each other. */
public final class IdGenerator
{
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator()
    {
    }

    public static int next()
    {
        // Starts at 1; values stay unique within the process until the int wraps.
        return NEXT_ID.getAndIncrement();
    }
}

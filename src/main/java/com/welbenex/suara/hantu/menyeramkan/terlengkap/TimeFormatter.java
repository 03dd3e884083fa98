package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import java.util.Locale;

/** Formats a playback time for the time display. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(final int millis)
    {
        // Negative times show "0:00". Minutes never roll into hours: 3723000 gives "62:03".
        // Locale.US keeps the digits ASCII.
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Runnable that closes dialog 3 of the outer activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

final class Audio376411TrackInfoFailed
    implements Runnable
{

    Audio376411TrackInfoFailed(Audio376411 audio376411)
    {
        outer = audio376411;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio376411 outer;
}

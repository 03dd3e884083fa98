/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

final class Audio376409TrackInfoFailed implements Runnable {
   final Audio376409 outer;

   Audio376409TrackInfoFailed(Audio376409 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

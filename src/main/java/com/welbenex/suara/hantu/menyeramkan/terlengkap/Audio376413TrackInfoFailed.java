package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

/**
 * Tells the user that the track info lookup failed, with a long toast.
 */
final class Audio376413TrackInfoFailed
				implements Runnable {

	final Audio376413 outer;

	Audio376413TrackInfoFailed(Audio376413 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed first so the message is not hidden.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
						.show();
	}
}

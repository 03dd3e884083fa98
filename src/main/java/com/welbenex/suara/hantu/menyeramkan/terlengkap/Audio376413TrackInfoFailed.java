package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

final class Audio376413TrackInfoFailed
				implements Runnable {

	final Audio376413 this$0;

	Audio376413TrackInfoFailed(Audio376413 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first so the message is not hidden.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
						.show();
	}
}

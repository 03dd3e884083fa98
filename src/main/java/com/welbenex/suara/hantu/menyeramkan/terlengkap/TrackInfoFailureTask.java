/*
 * Runs when track info can't be fetched: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio376408 activity;
	
	TrackInfoFailureTask(Audio376408 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * When run, removes dialog 3 on the owner and shows a long toast saying the track info could not
 * be obtained.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio376407 owner;

	TrackInfoErrorRunnable(Audio376407 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

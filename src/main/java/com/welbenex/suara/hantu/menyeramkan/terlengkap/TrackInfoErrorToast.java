package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {

	final Audio376412 owner;

	TrackInfoErrorToast(Audio376412 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

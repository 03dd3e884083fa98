/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable
{

	final Audio376410 activity;

	TrackInfoErrorTask(Audio376410 activity) {
		this.activity = activity;

	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * Passes downloaded track info on to the activity.
 */
final class TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {
	final Audio376408 activity;
	final AudioItem item;
	
	TrackInfoDownloadCallback(Audio376408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio376408.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned html. Other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				activity.lastHtml = html;
		}
	}
}

/*
 * Passes download results for one AudioItem to its Audio376408 activity: loaded track info goes to
 * showTrackInfo, and two specific error codes store the failing URI in lastFailedUri.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376408TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {
	final Audio376408 activity;
	final AudioItem item;
	
	Audio376408TrackInfoDownloadCallback(Audio376408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes -3 and -1 keep the stream URI. Other codes are ignored.
		switch (errorCode) {
			case DownloadHelper.ERROR_BAD_URI:
			case DownloadHelper.ERROR_NO_STATUS_PAGE:
				activity.lastFailedUri = uri;
		}
	}
}

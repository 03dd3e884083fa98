/*
 * Forwards a track-info download result to Audio376413. Loaded info goes to showTrackInfo together
 * with the stored item. An error records the failing uri only for the two codes checked below.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376413TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {

	final Audio376413 outer;
	final AudioItem item;

	Audio376413TrackInfoDownloadCallback(Audio376413 outer, AudioItem audioitem) {
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Keeps the uri only for error codes -3 and -1; other errors are ignored.
		if (errorCode == DownloadHelper.ERROR_BAD_URI || errorCode == DownloadHelper.ERROR_NO_STATUS_PAGE)
			outer.lastFailedUri = uri;
	}
}

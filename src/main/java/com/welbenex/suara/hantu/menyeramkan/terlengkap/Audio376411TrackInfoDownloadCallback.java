/*
 * Download callback tied to one activity and one AudioItem: a loaded TrackInfo goes to the
 * activity's showTrackInfo together with that item, while an error at most records the failing uri
 * in lastFailedUri.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376411TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {
	final Audio376411 outer;
	final AudioItem item;

	Audio376411TrackInfoDownloadCallback(Audio376411 audio376411, AudioItem audioitem) {
		outer = audio376411;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes -3 and -1 keep the uri; other codes leave lastFailedUri unchanged.
		if (errorCode == DownloadHelper.ERROR_BAD_URI || errorCode == DownloadHelper.ERROR_NO_STATUS_PAGE)
			outer.lastFailedUri = uri;
	}
}

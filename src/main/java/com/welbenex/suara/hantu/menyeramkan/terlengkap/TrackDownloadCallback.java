/*
 * Passes download-helper results for one audio item to the owning Audio376412: track info goes to
 * showTrackInfo, and the URI from the two listed error codes is kept in lastFailedUri.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackDownloadCallback implements DownloadHelper.DownloadCallback {

	final AudioItem item;
	final Audio376412 owner;

	TrackDownloadCallback(Audio376412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes -3 and -1 store the URI; all other codes are dropped.
		switch(errorCode) {
			case DownloadHelper.ERROR_BAD_URI:
			case DownloadHelper.ERROR_NO_STATUS_PAGE:
				owner.lastFailedUri = uri;
				break;
		}
	}
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * Forwards download results for one item to its owning Audio376407.
 */
final class TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {
	private final Audio376407 owner;
	private final AudioItem item;

	TrackInfoDownloadCallback(Audio376407 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// For error codes -1 and -3, the failing URI is kept on the owner as lastFailedUri.
		if (errorCode == DownloadHelper.ERROR_NO_STATUS_PAGE || errorCode == DownloadHelper.ERROR_BAD_URI) {
			owner.lastFailedUri = uri;
		}
	}
}

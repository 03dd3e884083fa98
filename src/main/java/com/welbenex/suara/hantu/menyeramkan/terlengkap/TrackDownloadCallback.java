package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackDownloadCallback implements TrackDownloader.DownloadCallback {

	final AudioItem item;
	final Audio376412 owner;

	TrackDownloadCallback(Audio376412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 info) {
		owner.onTrackDownloaded(item, info);
	}

	@Override
	public final void onMessage(String message, int action) {
		// Only action codes -3 and -1 store the message; all other codes are dropped.
		switch(action) {
			case - 3:
			case - 1:
				owner.downloadMessage = message;
				break;
		}
	}
}

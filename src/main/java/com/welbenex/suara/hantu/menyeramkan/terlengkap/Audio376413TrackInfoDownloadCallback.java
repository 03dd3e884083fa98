package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376413TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {

	final Audio376413 this$0;
	final AudioItem val$item;

	Audio376413TrackInfoDownloadCallback(Audio376413 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti2) {
		this$0.showTrackInfo(val$item, ti2);
	}

	@Override
	public final void onError(String bad_html, int errorno) {
		// Keeps the HTML only for error codes -3 and -1; other errors are ignored.
		if (errorno == -3 || errorno == -1)
			this$0.lastBadHtml = bad_html;
	}
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376413TrackInfoListener implements TrackInfoListener {

	final Audio376413 this$0;
	final AudioItem val$item;

	Audio376413TrackInfoListener(Audio376413 this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before dialog 2 opens so both never show together.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			// A null info blanks artist, album and year so values from an earlier track do not
			// remain.
			this$0
					.trackInfoArtist =
					this$0.trackInfoAlbum =
					this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfoItem();
		this$0.showDialog(2);
	}
}

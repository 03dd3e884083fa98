package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376413ShowTrackInfo implements Runnable {

	final Audio376413 this$0;
	final AudioItem val$item;

	Audio376413ShowTrackInfo(Audio376413 this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.clearTrackInfoItem();
		// Fills in only title and description; the other fields are blanked so earlier track data
		// does not show.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist =
				this$0.trackInfoAlbum =
				this$0.trackInfoYear =
				(this$0.trackInfoShoutcast = "");
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

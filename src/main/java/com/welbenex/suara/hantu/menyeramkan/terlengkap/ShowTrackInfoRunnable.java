package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio376407 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio376407 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoTask();
		// Here the pending item is cleared before the fields are set, the reverse of the order in
		// TrackInfoLoadedListener.
		this.owner.clearTrackInfoItem();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

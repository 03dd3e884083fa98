package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackInfoRefresh implements Runnable {

	final AudioItem item;
	final Audio376412 owner;

	TrackInfoRefresh(Audio376412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and path, leaving the other fields blank.
		owner.removeDialog(3);
		owner.cancelTrackInfoLookup();
		owner.updatePlayerViews();
		owner.trackTitle = item.title;
		
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		
		owner.prepareTrackInfoDialog();
		// Set before showDialog so the dialog sees that the fields are ready.
		owner.trackInfoReady = true;
		
		owner.showDialog(2);
	}
}

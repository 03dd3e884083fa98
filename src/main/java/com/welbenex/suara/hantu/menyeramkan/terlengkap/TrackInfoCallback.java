package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audio376412 owner;

	TrackInfoCallback(Audio376412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismisses dialog 3 and stops the lookup before dialog 2 is filled in.
		owner.removeDialog(3);
		owner.cancelTrackInfoLookup();
		owner.trackTitle = item.title;
		
		if(info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			// With no info, the fields are cleared so values from the previous track are not
			// shown.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		
		owner.trackComment = "";
		owner.trackPath = item.path;
		
		owner.prepareTrackInfoDialog();
		owner.trackInfoReady = true;
		owner.updatePlayerViews();
		owner.showDialog(2);
	}
}

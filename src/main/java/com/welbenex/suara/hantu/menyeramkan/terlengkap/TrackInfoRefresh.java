package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * Runnable that fills the owner's track-info fields from the item alone and opens dialog 2. Unlike
 * TrackInfoCallback, it clears the track-info item before filling the fields, not after setting
 * showingTrackInfo.
 */
final class TrackInfoRefresh implements Runnable {

	final AudioItem item;
	final Audio376412 owner;

	TrackInfoRefresh(Audio376412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and description, leaving the other fields blank.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}

/*
 * Takes a track-info result for one audio item, fills the owner's track-info fields from the item
 * and the result, then swaps dialog 3 for dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio376407 owner;
	private final AudioItem item;

	TrackInfoLoadedListener(Audio376407 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The pending item is cleared only after all fields are set.
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}

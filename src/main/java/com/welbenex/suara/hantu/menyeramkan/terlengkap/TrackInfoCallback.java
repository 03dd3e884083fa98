/*
 * Takes fetched track info for one item and shows it in dialog 2 on the owner, after removing
 * dialog 3 and clearing the pending task.
 */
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
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		
		// A null info still opens dialog 2, with artist, album and year left empty.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}

/*
 * Opens dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty. Before that it removes dialog 3, clears the pending task and item, and resets
 * scrolling.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class ShowTrackInfoTask implements Runnable {
	final Audio376408 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio376408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearTrackInfoItem();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}

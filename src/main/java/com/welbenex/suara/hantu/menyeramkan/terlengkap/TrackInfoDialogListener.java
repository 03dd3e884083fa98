/*
 * Fills the track-info fields from the TrackInfo received, using empty strings when it is null,
 * after removing dialog 3 and clearing the pending task. It then opens dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio376408 activity;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio376408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();

		// Title and description always come from the item, never from trackInfo.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;

activity.resetTrackInfoScroll();
activity.showingTrackInfo = true;
// The pending item is cleared after the fields are set and the scroll is reset.
activity.clearTrackInfoItem();
activity.showDialog(2);
	}
}

/*
 * Shows the track info dialog for a playlist item using only the item's own title and description,
 * with no downloaded metadata. It closes dialog 3, clears the pending task and item, blanks the
 * artist, album, year and Shoutcast fields, then opens dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376410ShowTrackInfoTask
	implements Runnable
{

	final Audio376410 activity;
	final AudioItem item;

	Audio376410ShowTrackInfoTask(Audio376410 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// The item is cleared before the fields are filled in, the reverse of
		// TrackInfoLoadListener.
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

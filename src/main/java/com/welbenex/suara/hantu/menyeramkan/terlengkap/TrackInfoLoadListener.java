/*
 * Receives the track info for an item and fills the activity's track info fields. The title and
 * description come from the item, and the artist, album and year come from the info, or are empty
 * strings when the info is null. It then clears the pending task and item and opens dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class TrackInfoLoadListener
	implements TrackInfoListener
{

	final Audio376410 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio376410 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo info){
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
		    activity.trackInfoArtist = info.artist;
		    activity.trackInfoAlbum = info.album;
		    activity.trackInfoYear = info.year;
		} else
		{
		    activity.trackInfoArtist = "";
		    activity.trackInfoAlbum = "";
		    activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The item is cleared only after its title and description have been copied, and just
		// before dialog 2 is shown.
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}

}

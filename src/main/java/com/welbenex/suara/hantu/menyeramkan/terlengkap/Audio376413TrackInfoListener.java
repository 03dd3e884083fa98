/*
 * Fills Audio376413's track-info fields when info arrives, then opens dialog 2. Title and
 * description come from the item, artist, album and year come from info or are blank when info is
 * null, and shoutcast is cleared.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376413TrackInfoListener implements TrackInfoListener {

	final Audio376413 outer;
	final AudioItem item;

	Audio376413TrackInfoListener(Audio376413 outer, AudioItem audioitem) {
		super();
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer
					.trackInfoArtist =
					outer.trackInfoAlbum =
					outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// The item is cleared only after its title and description have been copied.
		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}
}

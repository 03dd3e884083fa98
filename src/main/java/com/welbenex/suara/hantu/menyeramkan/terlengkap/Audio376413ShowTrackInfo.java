/*
 * A Runnable that shows track info for an item with no fetched metadata. It closes dialog 3,
 * clears the pending task and item, and copies title and description from the item. It blanks
 * artist, album, year and shoutcast, then opens dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376413ShowTrackInfo implements Runnable {

	final Audio376413 outer;
	final AudioItem item;

	Audio376413ShowTrackInfo(Audio376413 outer, AudioItem audioitem) {
		super();
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist =
				outer.trackInfoAlbum =
				outer.trackInfoYear =
				(outer.trackInfoShoutcast = "");
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

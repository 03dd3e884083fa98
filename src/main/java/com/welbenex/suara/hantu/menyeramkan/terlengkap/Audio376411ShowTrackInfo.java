/*
 * Runnable that fills the outer activity's track-info fields from an AudioItem alone, leaving
 * artist, album, year and shoutcast empty, then swaps dialog 3 for dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376411ShowTrackInfo
    implements Runnable
{

    final Audio376411 outer;
    final AudioItem item;

    Audio376411ShowTrackInfo(Audio376411 audio376411, AudioItem audioitem)
    {
        outer = audio376411;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearTrackInfoItem();
        // Title and description are copied from the item as they are, so null values pass through.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

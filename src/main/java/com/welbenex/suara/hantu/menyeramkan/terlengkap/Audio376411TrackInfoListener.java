/*
 * Fills the outer activity's track-info fields when track info arrives, then swaps dialog 3 for
 * dialog 2; title and description come from the item, the rest from the TrackInfo.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376411TrackInfoListener
    implements TrackInfoListener
{

    final Audio376411 outer;
    final AudioItem item;

    Audio376411TrackInfoListener(Audio376411 audio376411, AudioItem audioitem)
    {
        outer = audio376411;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than kept from an earlier track.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoItem();
        outer.showDialog(2);
    }
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * The fallback when no track info exists: shows only the item's title and description, with the
 * other fields blank.
 */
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
        Audio376411.access$5300(outer);
        Audio376411.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio376411.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

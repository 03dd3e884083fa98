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
        // Removes dialog 3 before showing track info in dialog 2.
        outer.removeDialog(3);
        Audio376411.access$5300(outer);
        outer.trackTitle = item.title;
        // With null info, the artist, album and year are set to empty strings, so the dialog never
        // shows values from an earlier track.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio376411.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio376411.access$5500(outer);
        outer.showDialog(2);
    }
}

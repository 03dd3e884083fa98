/*
 * Fills the activity's track-info fields once a lookup finishes and then shows dialog 2. Title and
 * description always come from the item, while artist, album and year come from the TrackInfo. The
 * shoutcast field is always blanked, and the pending task is cleared first while the item is
 * cleared only after the fields are set.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376409TrackInfoListener implements TrackInfoListener {
   final Audio376409 outer;
   final AudioItem item;

   Audio376409TrackInfoListener(Audio376409 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfoTask();
      this.outer.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year as empty strings, so the
      // no-info case needs no separate path.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.resetTrackInfoScroll();
      this.outer.showingTrackInfo = true;
      this.outer.clearTrackInfoItem();
      this.outer.showDialog(2);
   }
}

/*
 * Shows the track-info dialog for one item using only the item's own title and description: it
 * removes dialog 3, clears the activity's pending task and item, blanks artist, album, year and
 * shoutcast, resets the scroll, and shows dialog 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376409ShowTrackInfo implements Runnable {
   final Audio376409 outer;
   final AudioItem item;

   Audio376409ShowTrackInfo(Audio376409 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfoTask();
      this.outer.clearTrackInfoItem();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.resetTrackInfoScroll();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}

/*
 * Download callback bound to one item: on success it passes the fetched TrackInfo to the
 * activity's showTrackInfo together with that item. On an error it records the failing URI, but
 * only for the two codes tested below.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

final class Audio376409TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {
   final Audio376409 outer;
   final AudioItem item;

   Audio376409TrackInfoDownloadCallback(Audio376409 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo track) {
      this.outer.showTrackInfo(this.item, track);
   }

   @Override
   public final void onError(String uri, int errorCode) {
      // Any other error code leaves lastFailedUri unchanged.
      if(errorCode == DownloadHelper.ERROR_BAD_URI || errorCode == DownloadHelper.ERROR_NO_STATUS_PAGE) {
         this.outer.lastFailedUri = uri;
      }

   }
}

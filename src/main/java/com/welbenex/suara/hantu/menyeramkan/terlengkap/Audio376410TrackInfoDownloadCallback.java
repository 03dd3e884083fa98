package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * Passes downloaded track info and download errors back to the activity for one item.
 */
final class Audio376410TrackInfoDownloadCallback implements DownloadHelper.DownloadCallback {
	
	final Audio376410 activity;
	final AudioItem item;

	Audio376410TrackInfoDownloadCallback(Audio376410 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info){
		// The info is passed on as received, null included, together with the item this callback
		// was built for.
		activity.showTrackInfo(item, info);
	}

	/**
	 * For all other error codes the URI is dropped, and lastFailedUri keeps its previous value.
	 */
	@Override
	public final void onError(String uri, int errorCode){
	    // Keep the stream URI for these two error codes
	    if (errorCode == DownloadHelper.ERROR_BAD_URI || errorCode == DownloadHelper.ERROR_NO_STATUS_PAGE)
	    {
	        activity.lastFailedUri = uri;
	    }
	}

}

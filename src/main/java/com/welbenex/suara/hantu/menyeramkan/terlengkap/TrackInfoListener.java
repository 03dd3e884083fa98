package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/**
 * Receives the result of a track-info task on the main thread. A task that found nothing hands
 * over TrackInfo.empty().
 */
public interface TrackInfoListener
{
    /**
     * Test info == TrackInfo.empty() to tell when nothing was found.
     */
    void onTrackInfo(TrackInfo info);
}

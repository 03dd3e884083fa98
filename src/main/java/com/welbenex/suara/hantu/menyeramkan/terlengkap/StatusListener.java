package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/** Told by AudioCacheMap whenever an item's state is set. */
public interface StatusListener
{
    /**
     * Called for the item with this key; status is the state just set.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}

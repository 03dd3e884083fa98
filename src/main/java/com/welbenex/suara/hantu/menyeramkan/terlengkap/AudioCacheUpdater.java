package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Intent;

import com.welbenex.suara.hantu.menyeramkan.terlengkap.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the cache a
 * download was started for, no longer the current one) and writes that file. It answers SAVED,
 * CANCELLED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Any other action is ignored, and no answer is sent for it.
        if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        final String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.KEY");
        final String path = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PATH");
        String result = "ERROR";
        try
        {
            // the registered cache if it is still in memory, else its file, else a new one
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                // If the file cannot be read or parsed, the exception ends the request with ERROR.
                map = AudioCacheMap.read(this, filename);
            }
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Cancellation is checked only after the map is loaded, and a cancelled request writes
            // nothing.
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                // The status is set last, so a status listener on a registered map fires after the
                // path and the cached flag are in place.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                // The whole cache is written again, not just this key.
                map.write(this, filename);
                result = "SAVED";
            }
        }
        catch (final IOException | JSONException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        answer(intent, "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast." + result);
    }
}

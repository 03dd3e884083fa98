package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file of the app's
 * files directory and answers SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification the cache file services show while they write, on AudioCacheService's channel. */
    static Notification buildNotification(final Context context)
    {
        // The channel id "audio_cache" must match the channel that AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This is called on every start, before the work is queued. A service started as a
        // foreground service has to call startForeground soon after it starts.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // This is null when no cache is registered under filename, and the answer is then ERROR.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A cancelled request writes nothing.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (final IOException | JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        // The result name is appended to the broadcast action, giving one action each for SAVED,
        // CANCELLED and ERROR.
        answer(intent, "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast." + result);
    }
}

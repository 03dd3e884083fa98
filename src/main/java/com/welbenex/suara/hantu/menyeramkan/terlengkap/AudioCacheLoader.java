package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache file of the app's files directory, registers it with AudioCacheService.registerCache
 * and answers LOADED; otherwise FILE_NOT_FOUND, CANCELLED or ERROR. Every answer carries FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        try
        {
            final AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (map == null)
            {
                result = "FILE_NOT_FOUND";
            }
            else if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        }
        catch (final IOException | JSONException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache file of the app's files directory, registers it with AudioCacheService.registerCache
 * and answers LOADED; otherwise FILE_NOT_FOUND, CANCELLED or ERROR. Every answer carries the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR when reading throws, so a failed read still sends an answer.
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
        // The action is the fixed prefix plus the result, for example ending in broadcast.LOADED.
        answer(intent, "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast." + result);
    }
}

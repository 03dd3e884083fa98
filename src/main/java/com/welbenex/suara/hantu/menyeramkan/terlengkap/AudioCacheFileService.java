package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: a request still running when
 * the service is stopped answers CANCELLED, and every answer is a local broadcast that carries the
 * request's extras.
 */
abstract class AudioCacheFileService extends IntentService
{
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    protected volatile boolean cancelled;

    AudioCacheFileService(final String name)
    {
        super(name);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    protected void answer(final Intent request, final String action)
    {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which request this answers.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/** Marks the service that keeps the pending downloads (AudioCacheService); the screens hold it as a field. */
public interface PendingCallback
{
}

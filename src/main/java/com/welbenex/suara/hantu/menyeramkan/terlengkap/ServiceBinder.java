package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService hand to bound screens. */
public class ServiceBinder<T> extends Binder
{
    /**
     * Weak, so a bound screen does not keep the service alive. get() may return null once the
     * service is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}

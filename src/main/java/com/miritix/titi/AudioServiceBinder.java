/*
 * Hands a local service to bound clients in the same process. T is the service's class, and
 * clients check the referent's type before casting, as AudioService does.
 */
package com.miritix.titi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service (AudioService, AudioCacheService). A client reads the service from
 * serviceReference; the weak reference lets a destroyed service go even while a client still
 * holds the binder, so get() may return null.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

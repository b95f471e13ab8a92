package com.melnetra.baltimore98rockapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the activities bound to it, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() returns null once the service is collected, so callers must check it.
        this.serviceReference = new WeakReference<>(service);
    }
}

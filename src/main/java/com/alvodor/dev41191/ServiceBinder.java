/*
 * A client casts the IBinder it receives on binding to this type and calls getService to get the
 * instance.
 */
package com.alvodor.dev41191;

import android.os.Binder;

/**
 * Hands the bound service to a client in this process.
 */
public final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

package com.meldarex.sabou3;

import android.os.Binder;

/**
 * The binder a service returns from onBind, so that a client bound in the same process gets the
 * service itself
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Only a client bound in the same process can cast its IBinder to this class and call this.
     */
    public T getService() {
        return service;
    }
}

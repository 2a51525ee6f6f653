/*
 * Hands the service object to a client bound in the same process, with no marshalling.
 */
package com.welriRia;

import android.os.Binder;

/**
 * The Binder a service of this process returns from onBind: the bound caller takes the service
 * itself from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}

/*
 * Returns the same service instance it was built with, so a bound client calls the service's
 * methods directly.
 */
package com.melvotec;

import android.os.Binder;

/**
 * Hands a client that binds to a service of this process the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}

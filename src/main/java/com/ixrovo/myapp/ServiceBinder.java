package com.ixrovo.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: hands the bound service instance to the client.
 */
public class ServiceBinder<T> extends Binder {

    /** Weak, so a client that keeps the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so clients check
        // before use.
        serviceRef = new WeakReference<>(service);
    }
}

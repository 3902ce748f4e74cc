/*
 * Gives a client the service object without the binder keeping it alive; serviceRef.get() returns
 * null once the service is collected.
 */
package com.dalrinor.ringtonemotorola;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its client: it holds a weak reference to the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}

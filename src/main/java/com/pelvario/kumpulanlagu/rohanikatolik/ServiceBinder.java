/*
 * Exposes the service only through a weak reference, so a client's serviceRef.get() returns null
 * once the service has been collected and has to be checked.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a binder kept by the system does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

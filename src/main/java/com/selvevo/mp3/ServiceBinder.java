package com.selvevo.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; clients read the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() may return null once the
        // service is gone.
        serviceReference = new WeakReference<T>(service);
    }
}

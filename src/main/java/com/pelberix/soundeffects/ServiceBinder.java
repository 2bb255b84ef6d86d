package com.pelberix.soundeffects;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder that the app's services return from onBind; clients take the service from
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

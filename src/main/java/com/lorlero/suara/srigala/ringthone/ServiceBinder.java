/*
 * Binder holding its service only weakly, so the binder alone never keeps the service alive.
 */
package com.lorlero.suara.srigala.ringthone;

import android.os.Binder;
import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {

    /**
     * Readers must expect get() to return null.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the local services. It holds the service only weakly, so a client that keeps
 * the binder does not keep a destroyed service alive; callers check get() for null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}

package com.fenroria.mp3dangdutreggaeoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service hands to the clients that bind it. It holds the service weakly, so a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

package com.fenridor.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to. The reference is weak so a client holding the
 * binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

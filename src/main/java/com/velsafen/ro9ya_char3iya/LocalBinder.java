/*
 * Wraps a service so that a client bound within the same process can reach the service object
 * directly.
 */
package com.velsafen.ro9ya_char3iya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, within this process.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Held weakly, so get() may return null once the service is gone, and clients must check for
     * that.
     */
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        this.serviceReference = new WeakReference<S>(service);
    }
}

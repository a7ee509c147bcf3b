/*
 * Carries nothing but a weak reference; get() returns null once the service has been collected, so
 * every client has to check it.
 */
package clar.celtic.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process take the service
 * itself from serviceReference and call it directly. The reference is weak, so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

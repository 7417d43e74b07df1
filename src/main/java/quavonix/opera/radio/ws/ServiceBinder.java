package quavonix.opera.radio.ws;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The Binder that AudioService and AudioCacheService hand their clients: a weak reference to the service. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}

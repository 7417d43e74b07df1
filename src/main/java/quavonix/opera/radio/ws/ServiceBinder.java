package quavonix.opera.radio.ws;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The Binder that AudioService and AudioCacheService hand their clients: a weak reference to the service. */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}

package quavonix.opera.radio.ws;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network checks the audio cache and the screens make, on the application's ConnectivityManager. */
public final class NetworkState {

    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** Is there a network connection to download over? */
    public static boolean isDownloadAllowed() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** Is the connection Wi-Fi? */
    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

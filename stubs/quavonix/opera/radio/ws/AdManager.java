/*
 * Stand-in for the ad service the screens show content ads from; ads are not part of this app.
 * It takes the screens' calls and loads no ads: the ad layout stays empty.
 */
package quavonix.opera.radio.ws;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the layout. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads after the screen comes back. */
    public static void resume() {
    }
}

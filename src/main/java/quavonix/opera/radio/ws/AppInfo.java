package quavonix.opera.radio.ws;

import android.content.Context;

/** The names the screens show for the app when no track is playing. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The id of the string that names what is being listened to: the app. */
    public static int getListeningSource(Context context) {
        return R.string.app_name;
    }

    /** The name that a string id stands for. */
    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}

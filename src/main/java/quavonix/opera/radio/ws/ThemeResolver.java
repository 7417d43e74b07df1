package quavonix.opera.radio.ws;

import android.content.Context;
import android.content.res.Configuration;

/** Theme and layout lookups the screens and list layouts make. */
public final class ThemeResolver {

    /** Width in dp from which the screen counts as wide, and the width a compact layout has. */
    private static final int WIDE_LAYOUT_DP = 600;

    private ThemeResolver() {
    }

    /** Is the screen wider than a compact layout? */
    public static boolean isWideLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp >= WIDE_LAYOUT_DP;
    }

    /** The width in pixels of a compact layout, which wide screens lay their columns out against. */
    public static int getLayoutWidth(Context context) {
        return Math.round(WIDE_LAYOUT_DP * context.getResources().getDisplayMetrics().density);
    }
}

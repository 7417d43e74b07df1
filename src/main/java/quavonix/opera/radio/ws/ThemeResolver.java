package quavonix.opera.radio.ws;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Theme and layout lookups the screens and list layouts make: the theme and toolbar colours. */
public final class ThemeResolver {

    /** Width in dp from which the screen counts as wide, and the width a compact layout has. */
    private static final int WIDE_LAYOUT_DP = 600;

    private ThemeResolver() {
    }

    /** The resource (such as a style) that a theme attribute names, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that a theme attribute gives, or -1. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    /** The context of a style, to read its colours. */
    public static Context resolveStyle(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The style's primary text colour: the colour of icons on it. */
    public static int getPrimaryColor(Context themeContext) {
        return getColor(themeContext, android.R.attr.textColorPrimary, -1);
    }

    /** The style's secondary text colour, or the default colour. */
    public static int getSecondaryColor(Context themeContext, int defaultColor) {
        return getColor(themeContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context themeContext, int attr, int defaultColor) {
        TypedArray array = themeContext.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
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

package quavonix.opera.radio.ws;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lets a screen set its layout, sets up the toolbar and Up
 * navigation, and gives the screen its toolbar colours and delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay between onStart and onDelayedAdLoad: 1000 ms.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();
    /**
     * One Runnable instance is kept so that the removeCallbacks in onStop drops the same post that
     * onStart made.
     */
    private final Runnable adLoader = this::onDelayedAdLoad;

    /** Tells whether a screen can navigate Up to a parent screen. */
    public static class ActivityChecker {
        /**
         * @param navigationStyle the app's navigation style
         * @return whether the screen was opened from another screen of its task, to go Up to
         */
        public boolean isReachable(Context context, String navigationStyle) {
            // The answer depends only on the context, not on navigationStyle. A context that is
            // not an Activity gives false, and so does the first screen of its task.
            return context instanceof Activity && !((Activity) context).isTaskRoot();
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Does the screen colour the window itself? */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Is the screen the detail of another, which Up goes back to? */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens Up may lead to, the first that exists first. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's title and type for analytics (no analytics service is part of the app). */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Told the toolbar's colour and its text colour once they are known; -1 for the theme's own. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up below, or findViewById finds no
        // toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows when there is a parent to reach or the screen is a detail.
                // Without a toolbar or action bar nothing is set.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar takes the theme's primary colour, once the screen has laid out its views
            int color = ThemeResolver.resolveColor(this, R.attr.colorPrimary);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A screen that colours its window itself keeps its toolbar background, but it is
            // still told the colour below.
            if (!getHandleCustomWindowColor() && toolbar != null) {
                toolbar.setBackgroundColor(color);
            }
            // -1 asks for the theme's own text colour.
            onToolbarSwatchReady(color, -1);
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start posts the ad load again. A screen stopped within the delay never loads its
        // ads.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        // Dropped before the stop so that a stopped screen does not load ads.
        adHandler.removeCallbacks(adLoader);
        super.onStop();
    }

    /** A while after the screen starts, it loads its ads. */
    public void onDelayedAdLoad() {
    }

    /** Lets a screen finish its options menu here once it has inflated its own items into it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The third argument is not used; the result is that of the platform's own
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up (home) item is handled here; every other item goes to the platform.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            // Parents are tried in array order, and the first that the package manager knows is
            // started. CLEAR_TOP brings an existing instance forward and closes the screens above
            // it. If no parent is found, or the screen is a detail, the screen only closes.
            for (String className : getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(this, className);
                try {
                    getPackageManager().getActivityInfo(parent, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            }
        }
        // Up always closes this screen and reports the item as handled.
        finish();
        return true;
    }
}

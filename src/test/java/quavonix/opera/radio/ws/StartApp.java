/*
 * Launches one of the app's launcher screens under Robolectric through ScreenHarness. It prints
 * the screen's title, the number of launcher screens, each station row's title and the now-playing
 * text.
 */
package quavonix.opera.radio.ws;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: a launcher activity under Robolectric, with its station files served
 * on this machine, and prints what its screen shows. Not part of the test run:
 * {@code mvn -B test -Dtest=StartApp [-Dscreen=Radio68037]}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // By default the screen is the first launcher activity's class name without its package. A
        // screen system property picks another, which must name a class in this package.
        String name = System.getProperty("screen", screens.get(0).activityInfo.name.replaceAll(".*\\.", ""));
        try (ScreenHarness harness = new ScreenHarness(name)) {
            // launch pumps started services, so the list is filled and playback has begun before
            // the rows are read.
            Activity screen = harness.launch((Class<Activity>) Class.forName("quavonix.opera.radio.ws." + name)).get();
            System.out.println("Launcher screens: " + screens.size());
            System.out.println("Screen: " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                TextView title = (TextView) ScreenHarness.row(screen, i).findViewById(android.R.id.text1);
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
            TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
            // A screen without a track_title view prints an empty now-playing line rather than
            // failing.
            System.out.println("Now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));
        }
    }
}

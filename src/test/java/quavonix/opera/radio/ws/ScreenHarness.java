package quavonix.opera.radio.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen as Android would: its station files and their servers' status pages on this
 * machine's loopback, AudioService bound to it, and the services it starts run.
 */
final class ScreenHarness implements AutoCloseable {
    /**
     * Stream URLs that the served playlists list; the constructor registers both with
     * ShadowMediaPlayer.
     */
    static final String LIVE1 = "http://localhost:" + LocalServer.APP_PORT + "/live1";
    static final String LIVE2 = "http://localhost:" + LocalServer.APP_PORT + "/live2";

    final Application app = RuntimeEnvironment.getApplication();
    final LocalServer server;
    final ServiceController<AudioService> audio;
    /** The started services that aren't run here, such as AudioCacheService. */
    final List<Intent> otherStarted = new ArrayList<>();
    private final List<ActivityController<?>> launched = new ArrayList<>();

    ScreenHarness(String screen) throws IOException {
        server = new LocalServer(LocalServer.APP_PORT);
        // For the screen "Radio68037" the files are served at "/radio68037/station1.pls" and
        // "/radio68037/station2.m3u".
        String folder = "/" + screen.toLowerCase() + "/";
        server.serve(folder + "station1.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + LIVE1 + "\n");
        server.serve(folder + "station2.m3u", "audio/x-mpegurl", "#EXTM3U\n" + LIVE2 + "\n");
        for (String stream : new String[] { LIVE1, LIVE2 }) {
            // Each stream is given an hour's duration (3600000 ms) and no preparation delay.
            // Without this entry ShadowMediaPlayer rejects the data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // Robolectric's bindService starts no service. It hands any screen that binds AudioService
        // this created instance's binder, whatever the bind intent.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() runs the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        launched.add(controller);
        // Services that the screen started while being created run before the caller looks at it.
        pump();
        return controller;
    }

    /** Runs the services started until none is left, and the main looper. */
    @SuppressWarnings("unchecked")
    void pump() {
        // Runs posted work first, since that work may start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every start goes to the one AudioService instance, with flags 0 and start id 1.
                audio.withIntent(started).startCommand(0, 1);
            } else {
                try {
                    Class<?> type = Class.forName(name);
                    if (IntentService.class.isAssignableFrom(type)) {
                        // A new IntentService is built for each intent, and onHandleIntent runs on
                        // this thread.
                        Robolectric.buildIntentService((Class<IntentService>) type, started).create().handleIntent();
                    } else {
                        otherStarted.add(started);
                    }
                } catch (ClassNotFoundException e) {
                    // A started component whose class isn't on the classpath fails the test.
                    throw new AssertionError(e);
                }
            }
            // Delivers what this service posted, so the services it starts are picked up in the
            // same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list's row at the position. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A position that isn't laid out has no view holder, and this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item with the title. */
    static void pickContextItem(Activity screen, int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose title matches the string resource is chosen.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No context menu item " + screen.getString(titleId));
    }

    /** The item of the screen's options menu, on its toolbar. */
    static MenuItem optionsItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks the item of the screen's options menu. */
    static void pickOptionsItem(Activity screen, int id) {
        screen.onOptionsItemSelected(optionsItem(screen, id));
    }

    /** The text that the screen last shared. */
    String shared() {
        // Takes the next started activity off Robolectric's queue, so each call sees a later one.
        // With none started this throws.
        Intent share = shadowOf(app).getNextStartedActivity();
        return share.getAction().equals(Intent.ACTION_SEND) ? share.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** Waits for the track-info lookup and gives the dialog it ends in. */
    Dialog awaitDialog() throws InterruptedException {
        // The lookup runs off the main thread, so this polls up to 200 times at 20 ms, about 4
        // seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The ProgressDialog shown while waiting doesn't count.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No dialog");
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Override
    public void close() {
        // A screen that is left running keeps its receivers registered for the next test
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        // Screens are destroyed first, so they unbind while AudioService still exists. The server
        // closes last.
        audio.destroy();
        server.close();
    }
}

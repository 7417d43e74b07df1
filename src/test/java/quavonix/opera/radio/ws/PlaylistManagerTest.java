/*
 * Tests the PlaylistManager IntentServices, one class per screen named screen plus
 * "_PlaylistManager", whose actions and broadcasts start with a per-screen prefix. Setup registers
 * a receiver for five broadcasts of each of the six screens and writes saved.json with a two-track
 * playlist. run handles one intent in a new manager synchronously, then turns each broadcast into
 * its last name part, with ":" and the STATUS extra appended when it has one. The tests cover LOAD
 * and SAVE round trips, missing, stale and corrupt files, EXPAND of .pls and .m3u station files
 * served by LocalServer on APP_PORT, expand failures, and a CANCEL that arrives before the expand
 * runs.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every screen with a manager; RADIOS are those whose expand fetches station files from the
     * server.
     */
    private static final String[] SCREENS = { "Audio536906", "Radio68034", "Radio68037", "Radio68047", "Radio68052", "Radio68054" };
    private static final String[] RADIOS = { "Radio68034", "Radio68037", "Radio68047", "Radio68052", "Radio68054" };
    /**
     * Extras are not prefixed per screen, unlike actions and broadcasts.
     */
    private static final String EXTRA = "quavonix.opera.radio.ws.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Six screens times five broadcasts gives thirty actions in one filter.
            for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix(screen) + "broadcast." + broadcast);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // saved.json holds one URL track and one ASSET track, and each LOAD test reads it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "test/playlist";
        builder.items.add(new AudioItem("One", "http://localhost/one.mp3", "first", AudioItem.Source.URL));
        builder.items.add(new AudioItem("Two", "two.wav", "second", AudioItem.Source.ASSET));
        new Playlist.PlaylistLoader(builder.build()).write(context, "saved.json");
    }

    private static String prefix(String screen) {
        return "quavonix.opera.radio.ws." + screen + ".PlaylistManager.";
    }

    private Intent intent(String screen, String action) throws ClassNotFoundException {
        // Both the action and the target class come from the screen name, and a screen with no
        // such class throws ClassNotFoundException.
        return new Intent(prefix(screen) + "action." + action, null, context,
                Class.forName("quavonix.opera.radio.ws." + screen + "_PlaylistManager"));
    }


    @SuppressWarnings("unchecked")
    private static Class<IntentService> classOf(Intent intent) {
        try {
            return (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of being a checked exception for callers.
            throw new AssertionError(e);
        }
    }

    /** Runs one intent through a new manager as Android would, and gives the broadcasts it sent. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // Each run gets a newly created manager that is destroyed right after the intent is
        // handled; the idle then delivers its broadcasts.
        Robolectric.buildIntentService(classOf(intent), intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Keeps the text after the last dot, so "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            names.add(broadcast.hasExtra(EXTRA + "STATUS") ? name + ":" + broadcast.getStringExtra(EXTRA + "STATUS") : name);
        }
        return names;
    }

    /**
     * Reads a saved playlist back from disk and gives its track URLs in order.
     */
    private List<String> urls(String filename) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, filename);
        List<String> urls = new ArrayList<>();
        for (AudioItem item : loader.readPlaylist(context).items) {
            urls.add(item.url);
        }
        return urls;
    }

    @Test
    public void saveAndLoadRoundTripAndTellMissingAndStaleFiles() throws Exception {
        for (String screen : SCREENS) {
            Intent load = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json");
            assertEquals(screen, List.of("PLAYLIST_LOADED"), run(load));
            // The id comes from the playlist written to saved.json in setup.
            assertEquals("test/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // SAVE writes the playlist the LOAD left behind
            Intent save = intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", screen + ".json");
            assertEquals(screen, List.of("PLAYLIST_SAVED"), run(save));
            // The ASSET track's url is its asset name, so it reads back as "two.wav".
            assertEquals(List.of("http://localhost/one.mp3", "two.wav"), urls(screen + ".json"));

            Intent missing = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json");
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(missing));

            File file = new File(context.getFilesDir(), screen + ".json");
            // Dates the file two days back, 2 * 86400000 = 172,800,000 ms, while the LOAD below
            // allows at most one day, 86,400,000 ms, so it is STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            Intent stale = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + ".json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED:STALE"), run(stale));
        }
    }

    @Test
    public void loadAndSaveErrors() throws Exception {
        // Not valid playlist JSON, so loading it fails while parsing.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "corrupt.json"))) {
            writer.write("{ not a playlist");
        }
        for (String screen : SCREENS) {
            // LOAD with no FILENAME is an ERROR broadcast, whereas a corrupt file gives
            // PLAYLIST_NOT_LOADED with the same status; SAVE with no FILENAME gives ERROR_SAVING.
            assertEquals(screen, List.of("ERROR:ERROR_LOADING"), run(intent(screen, "LOAD")));
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                    run(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "corrupt.json")));
            assertEquals(screen, List.of("ERROR:ERROR_SAVING"), run(intent(screen, "SAVE")));
        }
    }

    private Intent expand(String screen) throws Exception {
        // LOAD first so the manager has a playlist to expand.
        run(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
        int[] ids = new int[4];
        String[] names = { "files", "titles", "descriptions", "types" };
        for (int i = 0; i < 4; i++) {
            // Finds the screen's array resources by name, such as "Radio68034_track_files";
            // getIdentifier gives 0 when there is no such resource.
            ids[i] = context.getResources().getIdentifier(screen + "_track_" + names[i], "array", context.getPackageName());
        }
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", ids[0]).putExtra(EXTRA + "TITLES_RES_ID", ids[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ids[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ids[3])
                .putExtra(EXTRA + "FILENAME", screen + "_expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesPlaylistFilesIntoStreamsAndSaves() throws Exception {
        // APP_PORT is the port the station data names; try-with-resources stops the server before
        // the asset-only case.
        try (LocalServer server = new LocalServer(LocalServer.APP_PORT)) {
            for (String screen : RADIOS) {
                // Each radio screen has its own folder, such as "/radio68034/".
                String folder = "/" + screen.toLowerCase() + "/";
                // The .pls gives two stream URLs and the .m3u one more, so three URLs in this
                // order are expected.
                server.serve(folder + "station1.pls", "audio/x-scpls",
                        "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8000/a\nTitle1=A\nFile2=http://localhost:8001/b\n");
                server.serve(folder + "station2.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,C\nhttp://localhost:8002/c\n");
                assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(screen)));
                assertEquals(List.of("http://localhost:8000/a", "http://localhost:8001/b", "http://localhost:8002/c"),
                        urls(screen + "_expanded.json"));
            }
        }
        // Asset tracks are kept as they are
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("Audio536906")));
        assertEquals(4, urls("Audio536906_expanded.json").size());
    }

    @Test
    public void expandFailsOnUnreachableOrEmptyFilesAndStopsWhenCancelled() throws Exception {
        // No server is listening yet, so every fetch fails.
        for (String screen : RADIOS) {
            assertEquals(screen, List.of("ERROR:ERROR_EXPANDING"), run(expand(screen)));
        }
        try (LocalServer server = new LocalServer(LocalServer.APP_PORT)) {
            // An empty .pls fails the expand even though the .m3u is valid.
            server.serve("/radio68037/station1.pls", "audio/x-scpls", "");
            server.serve("/radio68037/station2.m3u", "audio/x-mpegurl", "http://localhost:8002/c\n");
            assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(expand("Radio68037")));
        }
        for (String screen : SCREENS) {
            Intent expand = expand(screen);
            IntentServiceController<IntentService> controller = Robolectric.buildIntentService(classOf(expand), expand).create();
            // CANCEL reaches the manager before handleIntent, so the expand starts after the
            // cancel has already been recorded.
            controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
            // Clears the broadcasts of the LOAD that expand() ran, so the first one left is from
            // the cancelled expand.
            broadcasts.clear();
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}

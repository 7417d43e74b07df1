/*
 * Drives AudioCacheService and the services it starts under Robolectric, against a LocalServer on
 * the loopback that serves a 1000-byte track and an HTML page. One local receiver records, in
 * order, the AudioCache, FileDownloader and AudioCacheUpdater broadcasts by their short names, and
 * the tests compare these lists exactly. A test sends a command to the created service, then
 * settle runs each started IntentService synchronously and idles the main looper so that every
 * broadcast arrives before the assertions. Services that are not IntentServices are only recorded,
 * which lets the autoplay test check that AudioService was asked to play without running it.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is this prefix plus a short name, and the receiver strips it
     * again, so events holds names such as "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String X = "quavonix.opera.radio.ws.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Short action names in arrival order; command clears the list but settle does not, so a
     * direct settle call reports everything since the last clear.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Full broadcast intents, never cleared, so the last element is the most recent broadcast of
     * the whole test.
     */
    private final List<Intent> received = new ArrayList<>();
    /** The services other than IntentServices that were started. */
    private final List<Intent> started = new ArrayList<>();
    private LocalServer server;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void start() throws Exception {
        IntentFilter filter = new IntentFilter();
        // The filter lists all thirteen broadcasts the tests may expect; an action missing here is
        // never recorded, and an exact list comparison would then fail.
        for (String action : new String[] { "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR" }) {
            filter.addAction(X + action);
        }
        // An intent matches only if the filter has every category the intent carries, so this lets
        // broadcasts that add the default category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The substring relies on each action starting with X, which holds because the
                // filter only admits actions built from X.
                events.add(intent.getAction().substring(X.length()));
                received.add(intent);
            }
        }, filter);
        // The no-argument LocalServer binds port 0, so the system picks a free port and url()
        // reads it back.
        server = new LocalServer();
        // Zero bytes; the download test checks that the cached file has exactly these 1000 bytes.
        server.serve("/track.mp3", "audio/mpeg", new byte[1000]);
        server.serve("/page.html", "text/html", "<html></html>");
        // Only onCreate runs here; each test delivers its own start command through command().
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void stop() {
        controller.destroy();
        server.close();
    }

    /** Runs the IntentServices that were started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    private List<String> settle() throws Exception {
        // This local shadows the field of the same name, which is reached as this.started.
        Intent started;
        // Each call pops the oldest recorded start, so the loop also handles services started
        // while an earlier one was being run, and ends once the queue is empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each start taken from the queue must name a component class, because the class is
            // loaded by that name.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent on this thread, so the service's work and the
                // broadcasts it sends are done before the loop goes on.
                Robolectric.buildIntentService((Class<IntentService>) type, started).create().handleIntent();
            } else {
                this.started.add(started);
            }
            // Idling after each service delivers its broadcasts and lets any starts they cause
            // reach the queue before the next pop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Covers the case where nothing was started at all, such as a broadcast posted directly by
        // the cache service.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the field itself, so a later clear also empties a list a caller kept.
        return events;
    }

    private List<String> command(Intent intent) throws Exception {
        events.clear();
        // Start flags 0 and start id 1; the service instance stays the same across commands in one
        // test.
        controller.withIntent(intent).startCommand(0, 1);
        return settle();
    }

    private Intent download(String url) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url);
    }

    @Test
    public void downloadPutsTheFileInTheCacheOnceAndStartsItsAutoplay() throws Exception {
        String url = server.url("/track.mp3");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        // Expected order: the downloader announces start, progress and completion, and only then
        // does the cache report DOWNLOADED.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"),
                command(download(url).putExtra(X + "extra.AUTOPLAY", true)
                        .putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 0, play, 0))));
        // The last broadcast is AudioCache DOWNLOADED, whose TO_PATH extra names the cached file.
        String path = received.get(received.size() - 1).getStringExtra(X + "extra.TO_PATH");
        assertEquals(1000, new File(path).length());
        // The file lands under files/audio_cache, not under the cache directory.
        assertTrue(path.startsWith(new File(context.getFilesDir(), "audio_cache").getPath()));
        AudioCacheService service = controller.get();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.getCacheItem(url).keep);
        // The autoplay PendingIntent started AudioService; settle put it in started instead of
        // running it.
        assertEquals(AudioService.ACTION_PLAY, started.get(0).getAction());

        // A second DOWNLOAD of the same URL runs no FileDownloader, so ALREADY_IN_CACHE is the
        // only broadcast.
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), command(download(url)));
        // No download runs, so no download notification stays
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE removes the file in the background
        command(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url));
        // DELETED comes from background work, so the loop polls up to 100 times 20 ms, about two
        // seconds, idling the looper each time, and stops as soon as it arrives.
        for (int i = 0; i < 100 && !events.contains("AudioCache.broadcast.DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("AudioCache.broadcast.DELETED"), events);
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void pagesAndFailuresAreErrors() throws Exception {
        // One URL answers with a text/html type and the other is never served, so the server
        // answers 404; both must end as errors.
        for (String url : new String[] { server.url("/page.html"), server.url("/missing.mp3") }) {
            assertTrue(url, command(download(url)).contains("FileDownloader.broadcast.ERROR"));
            assertEquals(url, CacheItem.CacheState.ERROR, controller.get().getCacheItem(url).state);
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // /big.mp3 is only served inside the loop below, together with the hook that sends the
        // cancel.
        String url = server.url("/big.mp3");
        // The target sits in the cache directory, and the test expects no file there after a
        // cancel, not even a partial one.
        File file = new File(context.getCacheDir(), "big.mp3");
        Intent intent = new Intent(context, FileDownloader.class).putExtra(X + "extra.FROM_URI", url)
                .putExtra(X + "extra.TO_PATH", file.getPath());
        // With the URI, or with no extras for whatever downloads
        for (Intent cancel : new Intent[] { new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", url),
                new Intent(X + "FileDownloader.action.CANCEL") }) {
            events.clear();
            // A fresh downloader each round, so the second kind of cancel does not act on a
            // service the first one already stopped.
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
            // The CANCEL comes once the server has started sending
            server.serve("/big.mp3", "audio/mpeg", new byte[3 * 1024 * 1024], () -> downloader.get().onStartCommand(cancel, 0, 2));
            // Blocks this thread until the downloader returns after the cancel.
            downloader.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.contains("FileDownloader.broadcast.CANCELLED"));
            assertFalse(events.contains("FileDownloader.broadcast.DOWNLOADED"));
            assertFalse(file.exists());
        }
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() throws Exception {
        AudioCacheService service = controller.get();
        String url = server.url("/track.mp3");
        // A cache file not saved yet is an error
        events.clear();
        // No cache.dat exists yet, so selecting it broadcasts ERROR; settle is called directly
        // because no command was sent.
        service.selectFile("cache.dat");
        assertEquals(List.of("AudioCache.broadcast.ERROR"), settle());

        // The state that gets saved is keep true and DOWNLOADED.
        service.setItemFlag(url, true);
        service.setItemState(url, CacheItem.CacheState.DOWNLOADED);
        assertEquals(List.of("AudioCache.broadcast.SAVED"),
                command(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "cache.dat")));
        // Changing the item after the save shows that LOAD brings back the saved values rather
        // than leaving those in memory.
        service.setItemFlag(url, false);
        service.setItemState(url, CacheItem.CacheState.ERROR);

        assertEquals(List.of("AudioCache.broadcast.LOADED"),
                command(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "cache.dat")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.getCacheItem(url).keep);
    }

    @Test
    public void updaterMarksAUrlDownloadedInASavedCache() throws Exception {
        // The map is written straight to other.dat with the URL QUEUED, without going through the
        // cache service.
        AudioCacheMap map = new AudioCacheMap();
        map.setState("http://localhost/a.mp3", CacheItem.CacheState.QUEUED);
        map.save(context, "other.dat", new CancellationFlag());
        // The updater intent names the file and the key but has no PATH yet.
        Intent update = new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class)
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "extra.KEY", "http://localhost/a.mp3");
        context.startService(new Intent(update));
        // Without a PATH the updater broadcasts ERROR and the file is left as it was.
        assertEquals(List.of("AudioCacheUpdater.broadcast.ERROR"), settle());

        events.clear();
        // putExtra changes update itself, whereas the first start was given a copy.
        context.startService(update.putExtra(X + "extra.PATH", "/data/a.mp3"));
        // The cache service hears of it
        assertEquals(List.of("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED"), settle());
        // Loading into a new map shows the change was written to other.dat, not only held in
        // memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(context, "other.dat", new CancellationFlag());
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("http://localhost/a.mp3"));
        assertTrue(saved.hasCachedFile("http://localhost/a.mp3"));
        assertEquals("/data/a.mp3", saved.getFilePath("http://localhost/a.mp3"));
    }
}

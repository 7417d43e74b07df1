/*
 * Tests the background lookups behind the track-info dialog. RemoteInfoTask reads listener
 * statistics from a stream server's status page, and AssetInfoTask and RemoteFileInfoTask read
 * artist, album and year tags. Each task reports to a listener or callback that appends to
 * results. The run helpers execute a task, wait for its background work, idle the main looper so
 * the callback runs, and return the first result.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Collects what the tasks report: a ListenerStats, a failed URL with its error code, or a
     * TrackDetails that may be null.
     */
    private final List<Object> results = new ArrayList<>();

    private final DownloadListener statsListener = new DownloadListener() {
        @Override
        public void onSuccess(ListenerStats stats) {
            results.add(stats);
        }

        @Override
        public void onDownloadFailed(String url, int error) {
            // A failure is recorded as the URL, a space and the error code, so a test can compare
            // a single string.
            results.add(url + " " + error);
        }
    };

    private final TrackInfoCallback tagsCallback = details -> results.add(details);

    /**
     * get waits only for the background work, and the result arrives through the main looper.
     * results stays empty until idle runs, and results.get(0) throws if nothing was reported.
     */
    private Object run(TrackInfoTask<String, ?> task, String url) throws Exception {
        results.clear();
        task.execute(new String[] { url }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    private Object run(AssetInfoTask task, AssetFileDescriptor asset) throws Exception {
        results.clear();
        task.execute(new AssetFileDescriptor[] { asset }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    @Test
    public void statsComeFromTheStreamServersStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The body is served at /7.html on the same server while the task is given /stream, so
            // the task finds the page on the stream's server. The song title is everything after
            // the sixth comma, its own comma included.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Some Song, Live</body></html>");
            ListenerStats stats = (ListenerStats) run(new RemoteInfoTask(statsListener), server.url("/stream"));
            assertEquals(1, stats.online);
            assertEquals(12, stats.currentListeners);
            assertEquals(9, stats.uniqueListeners);
            assertEquals(40, stats.peakListeners);
            assertEquals(100, stats.maxListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Some Song, Live", stats.getSongTitle());
        }
    }

    @Test
    public void otherPagesAndUnreachableServersAreErrors() throws Exception {
        String unreachable;
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", "text/html", "<html><body>It works</body></html>");
            String stream = server.url("/stream");
            // A page at /7.html that is not status data gives error -3.
            assertEquals(stream + " -3", run(new RemoteInfoTask(statsListener), stream));
            // The URL is kept so it can be used after this server has closed.
            unreachable = server.url("/stream");
        }
        try (LocalServer server = new LocalServer()) {
            // A running server with nothing at /7.html gives -1.
            assertEquals(server.url("/live") + " -1", run(new RemoteInfoTask(statsListener), server.url("/live")));
        }
        // A server that has closed gives -2.
        assertEquals(unreachable + " -2", run(new RemoteInfoTask(statsListener), unreachable));
        // parse returns null when a numeric field is not a number or when there are too few
        // fields.
        assertNull(ListenerStats.parse("<html><body>12,1,x,100,9,128,Song</body></html>"));
        assertNull(ListenerStats.parse("<html><body>12,1,40</body></html>"));
    }

    @Test
    public void tagsComeFromTheAssetOrUrl() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file's 100 zero bytes only give the descriptor a source. The tags come from
            // metadata registered for that exact descriptor, offset 0 and length 100.
            out.write(new byte[100]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Verdi");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Aida");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1871");
        TrackDetails details = (TrackDetails) run(new AssetInfoTask(tagsCallback), asset);
        assertEquals("Verdi", details.artist);
        assertEquals("Aida", details.album);
        assertEquals("1871", details.year);

        String url = "http://localhost/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Puccini");
        assertEquals("Puccini", ((TrackDetails) run(new RemoteFileInfoTask(tagsCallback), url)).artist);
        // A URL with no registered tags still yields a TrackDetails. The empty concatenation
        // proves that artist, album and year are each an empty string, since nulls would
        // concatenate as the text null.
        TrackDetails none = (TrackDetails) run(new RemoteFileInfoTask(tagsCallback), "http://localhost/untagged.mp3");
        assertEquals("", none.artist + none.album + none.year);

        // When the retriever throws, the callback receives null instead of details.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        assertNull(run(new RemoteFileInfoTask(tagsCallback), "http://localhost/broken.mp3"));
    }
}

/*
 * Fetches the status page of a stream's server, parses it into ListenerStats, and reports either
 * success or one of three error codes to the DownloadListener. doInBackground records the URL and
 * the error code in fields, and onPostExecute later reads them to choose which listener call to
 * make.
 */
package quavonix.opera.radio.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the Shoutcast status page (7.html) of a stream's server and hands its listener the statistics. */
public class RemoteInfoTask extends TrackInfoTask<String, ListenerStats> {
    /** The server has no status page. */
    public static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The page is not a status page. */
    public static final int ERROR_NOT_STATS = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadListener listener;
    private String url;
    /**
     * 0 on success, otherwise ERROR_NO_PAGE, ERROR_UNREACHABLE or ERROR_NOT_STATS.
     */
    private int error;

    public RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream are kept: a stream on port 8000 with
            // path /live is asked for /7.html on port 8000. A URL without a port gives -1, which
            // means the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer browsers with the page, players with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    // The size is checked before each read, so the page stops near 64 KiB but can
                    // pass it by up to one buffer: at 65535 bytes, a full read brings it to 69631.
                    while (page.size() < 65536 && (count = in.read(buffer)) >= 0) {
                        page.write(buffer, 0, count);
                    }
                }
                ListenerStats stats = ListenerStats.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                error = stats == null ? ERROR_NOT_STATS : 0;
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException and lands here, as does a failing
            // getResponseCode.
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onSuccess(stats);
        } else {
            listener.onDownloadFailed(url, error);
        }
    }
}

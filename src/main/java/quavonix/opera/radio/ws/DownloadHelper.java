package quavonix.opera.radio.ws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file over HTTP, reporting its progress. */
public final class DownloadHelper {
    private static final int TIMEOUT_MILLIS = 15000;

    /** Told the size of a download and its progress; it can stop the download. */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** How many bytes to download between two reports. */
        int getProgressInterval();

        /** @return true to cancel the download */
        boolean onProgress(long completedBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads the URL into the file. A response whose MIME type is unacceptable is refused with an
     * IOException; a cancelled download leaves no file.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " for " + url);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            long interval = Math.max(callback.getProgressInterval(), 1);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long completed = 0;
                long nextReport = interval;
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    completed += count;
                    if (completed >= nextReport) {
                        cancelled = callback.onProgress(completed);
                        nextReport = completed + interval;
                    }
                }
                if (!cancelled) {
                    callback.onProgress(completed);
                }
            }
            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

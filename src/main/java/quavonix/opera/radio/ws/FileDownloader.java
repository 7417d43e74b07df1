/*
 * Runs downloads as an IntentService, handling one queued request at a time on a worker thread and
 * saving each URI to a file path or into a directory. Each download holds a Wi-Fi lock and reports
 * its stages through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), and
 * each broadcast copies the request's extras. Cancel intents are caught in onStartCommand on the
 * main thread, before they are queued. The volatile fields let that thread match a cancel against
 * the current fromUri and timestamp. It then sets the cancelled flags that the worker reads
 * through the progress callback.
 */
package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download, so the cancel paths always flag the listener of the transfer
     * currently running.
     */
    volatile ProgressListener progressListener;
    /**
     * Written by the worker for each request and read by onStartCommand to decide whether a cancel
     * applies to the running download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener as well lets an in-flight transfer see the cancel at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel request was handled in onStartCommand
        if ("quavonix.opera.radio.ws.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
        // A missing timestamp stays 0, which onStartCommand treats as matching any cancel request.
        timestamp = intent.getLongExtra("quavonix.opera.radio.ws.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("quavonix.opera.radio.ws.extra.TO_PATH");
        String acceptableHeader = intent.getStringExtra("quavonix.opera.radio.ws.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("quavonix.opera.radio.ws.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download it
        File file = downloadFile(fromUri, toPath, acceptableHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file so a cancelled run never yields DOWNLOADED. A null file without
        // a cancel needs no broadcast here because downloadFile has already sent ERROR.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            // broadcast the file path
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the saved file, the existing file when overwrite is false, or null after
     * broadcasting ERROR for an IOException; the IllegalArgumentException below is thrown rather
     * than broadcast.
     */
    private File downloadFile(String uri, String path, String acceptableMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri == null || path == null) return null;

        // check if the save path is a directory
        File saveFile = new File(path);
        // For a directory path and a URI whose last path segment is song.mp3, the file becomes
        // that directory plus song.mp3.
        if (saveFile.isDirectory()) {
            // generate a file name
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            saveFile = new File(saveFile, filename);
        }

        // if the file already exists then return it immediately
        if (!overwrite && saveFile.exists()) return saveFile;

        // if possible, lock the wifi while we're doing this
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appkit-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally drops the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // acquire() may throw UnsupportedOperationException
                    e.printStackTrace();
                }
            }

            // announce that the download is starting
            String toPath = saveFile.getAbsolutePath();
            Intent d_intent = new Intent();
            d_intent.setAction("quavonix.opera.radio.ws.FileDownloader.broadcast.DOWNLOADING");
            d_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The copied extras go in first, so the explicit TO_PATH overwrites a directory path
            // from the request with the resolved file path.
            if (intent != null) d_intent.putExtras(intent.getExtras());
            d_intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", uri);
            d_intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(d_intent);

            // download the file
            progressListener = new ProgressListener(uri, new Intent(intent));
            // The listener's onProgress result carries the cancelled flag back to the downloader
            // during the transfer.
            DownloadHelper.download(uri, saveFile, acceptableMimeTypes, unacceptableMimeTypes, progressListener);

            // it succeeded, so return the file
            return saveFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
        } finally {
            // The isHeld check covers a failed acquire, so release is only called on a lock
            // actually held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    /**
     * Bridges DownloadHelper's callbacks to PROGRESS broadcasts and carries the cancel flag set
     * from the main thread.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public boolean onProgress(long completedBytes) {
            if (!cancelled) {
                // report progress unless the download was cancelled
                broadcastProgress(fromUri, completedBytes, totalBytes, sourceIntent);
            }
            // Returns the flag itself, so after a cancel every callback answers true and stops
            // broadcasting.
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, so earlier PROGRESS broadcasts report a total
            // of 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public int getProgressInterval() {
            // yield every 5% completed, but at least 2MB so that it doesn't yield too often
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    private void broadcastProgress(String uri, long completedBytes, long totalBytes, Intent intent) {
        Intent d_intent = new Intent();
        d_intent.setAction("quavonix.opera.radio.ws.FileDownloader.broadcast.PROGRESS");
        d_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) d_intent.putExtras(intent.getExtras());
        d_intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", uri);
        d_intent.putExtra("quavonix.opera.radio.ws.extra.PROGRESS_BYTES", completedBytes);
        d_intent.putExtra("quavonix.opera.radio.ws.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(d_intent);
    }

    /**
     * Depending on the caller, the copied extras come from either the cancel intent or the
     * original download intent.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent d_intent = new Intent();
        d_intent.setAction("quavonix.opera.radio.ws.FileDownloader.broadcast.CANCELLED");
        d_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) d_intent.putExtras(intent.getExtras());
        d_intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(d_intent);
    }

    private void broadcastDownloaded(String uri, String path, Intent intent) {
        Intent d_intent = new Intent();
        d_intent.setAction("quavonix.opera.radio.ws.FileDownloader.broadcast.DOWNLOADED");
        d_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) d_intent.putExtras(intent.getExtras());
        d_intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", uri);
        d_intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(d_intent);
    }

    /**
     * Also called with a null uri when the request lacks FROM_URI.
     */
    private void broadcastError(String uri, String error, Intent intent) {
        Intent d_intent = new Intent();
        d_intent.setAction("quavonix.opera.radio.ws.FileDownloader.broadcast.ERROR");
        d_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) d_intent.putExtras(intent.getExtras());
        d_intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", uri);
        d_intent.putExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(d_intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if it's a cancel request
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("quavonix.opera.radio.ws.FileDownloader.action.CANCEL")) {
                // a null URI cancels the current download; otherwise the URI must match
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
                long timestamp = intent.getLongExtra("quavonix.opera.radio.ws.extra.TIMESTAMP", 0);
                // With a current timestamp of 600, a cancel stamped 500 is ignored while one
                // stamped 700 applies.
                boolean cancel = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);  // ignore cancel requests older than the current download
                // A null FROM_URI cancels unconditionally, while an empty string never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
                    // cancel the current download
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This broadcast carries the cancel intent's extras; the worker sends its own
                    // CANCELLED when downloadFile returns.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents are still queued here, and onHandleIntent then returns at its first
        // check.
        return super.onStartCommand(intent, flags, startId);
    }
}

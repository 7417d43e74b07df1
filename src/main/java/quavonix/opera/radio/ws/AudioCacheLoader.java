/*
 * Rebuilds an audio cache map from a saved file on the IntentService worker thread and stores it
 * with AudioCacheService.putCache under the file name. It reports the outcome as a local broadcast
 * whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The cancellation flag is shared
 * between the worker and onDestroy, which sets it so that a load in progress stops between
 * entries.
 */
package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved audio cache file and hands the map to {@link AudioCacheService#putCache} under its
 * file name, then tells AudioCacheService how it went.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "quavonix.opera.radio.ws.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "quavonix.opera.radio.ws.extra.MERGE_AND_DELETE";

    private final CancellationFlag task = new CancellationFlag();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // This map has the default cache size, so a file with more entries drops its earliest ones
        // as they load, deleting any files they name.
        AudioCacheMap cacheMap = new AudioCacheMap();
        String result;
        try {
            cacheMap.load(this, fileName, task);
            if (task.isCancelled()) {
                // A cancelled map is only partly filled, so it is not handed on.
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("quavonix.opera.radio.ws.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is passed on unchanged, and is false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        task.cancel();
        super.onDestroy();
    }
}

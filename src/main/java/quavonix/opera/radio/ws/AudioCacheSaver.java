/*
 * Writes a cache map that AudioCacheService holds under a file name to that file, one queued
 * request at a time on the IntentService worker. It reports SAVED, CANCELLED or ERROR as a local
 * broadcast whose action ends in the result. On Android O and later, onStartCommand puts it in the
 * foreground with a saving notification, and each request removes it when it finishes. onDestroy
 * sets the shared cancellation flag, which save checks between entries.
 */
package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache that {@link AudioCacheService#putCache} handed over under a file name to
 * that file, and tells AudioCacheService how it went.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "quavonix.opera.radio.ws.extra.FILENAME";

    private final CancellationFlag task = new CancellationFlag();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service by AudioCacheService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .build();
            // A service started with startForegroundService must call startForeground soon after
            // it starts.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // ERROR stays when the map is missing or save throws.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName, task);
                // CANCELLED means the flag was set by the time save returned; a cancel seen inside
                // save's loop returns before the file is opened, so the file is left as it was.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("quavonix.opera.radio.ws.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        task.cancel();
        super.onDestroy();
    }
}

/*
 * Marks one entry of a stored audio cache map as downloaded and writes the map back, on the
 * IntentService worker thread, one request at a time. Each outcome is reported as a local
 * broadcast (SAVED, CANCELLED or ERROR) that copies the request's extras. onStartCommand runs on
 * the main thread before a request is queued. On Android O and later it promotes the service to
 * the foreground with a quiet notification, and it handles CANCEL at once by cancelling whatever
 * load or save is running. queuedJobs counts requests between the two threads so the notification
 * is removed only when the last queued request finishes.
 */
package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same id is used to create the channel in onCreate and to build the notification in
     * onStartCommand, so the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written by the worker thread around each load and save, and read on the main thread by
     * onStartCommand and onDestroy to cancel it; volatile makes the latest task visible across
     * threads.
     */
    private volatile CancelableTask pendingTask;
    private volatile boolean isForeground;
    /**
     * Incremented for every start command and decremented once per handled intent. For example,
     * two requests give 2, the first finishing leaves 1 and the notification stays, and the second
     * reaches 0 and drops it.
     */
    private final AtomicInteger queuedJobs = new AtomicInteger();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copying the request extras lets receivers tell which key and file the cancellation belongs
     * to.
     */
    private void sendCancelledBroadcast(Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older devices skip this and also never
        // go foreground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight load or save so the worker can stop early when the service is torn
        // down.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each outcome leaves this block with break handling, which skips the trailing error
        // broadcast but still reaches the job counter decrement below.
        handling:
        {
            if (intent != null) {
                final String action = intent.getAction();

                if (ACTION_SET_DOWNLOADED.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Filename, key and path must all be non-empty; if any is missing, control
                    // falls through to the error broadcast after the nested checks.
                    if (filename != null && filename.length() > 0) {
                        String key = intent.getStringExtra(EXTRA_KEY);
                        if (key != null && key.length() > 0) {
                            String path = intent.getStringExtra(EXTRA_PATH);
                            if (path != null && path.length() > 0) {
                                AudioCacheMap cacheMap = new AudioCacheMap();

                                // The field lets onStartCommand cancel this load, while the local
                                // keeps the check tied to this task even if the field is replaced.
                                CancelableTask task = pendingTask = new CancellationFlag();
                                try {
                                    cacheMap.load(this, filename, task);
                                    if (task.isCancelled()) {
                                        this.sendCancelledBroadcast(intent);
                                        pendingTask = null;
                                        break handling;
                                    }
                                    pendingTask = null;
                                } catch (FileNotFoundException ignored) {
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    this.sendErrorBroadcast(intent);
                                    pendingTask = null;
                                    break handling;
                                }
                                // Reached after a successful load or when the cache file was not
                                // found, in which case the entry is written into the newly
                                // constructed map.
                                cacheMap.setFilePath(key, path);
                                cacheMap.setFlag(key, true);
                                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                                if (filename != null && filename.length() > 0) {
                                    // A fresh flag for the save keeps a cancel that arrives during
                                    // the save separate from the one used for loading.
                                    task = pendingTask = new CancellationFlag();
                                    try {
                                        cacheMap.save(this, filename, task);
                                        if (task.isCancelled()) {
                                            this.sendCancelledBroadcast(intent);
                                            break handling;
                                        }
                                        pendingTask = null;

                                        Intent localIntent = new Intent();
                                        localIntent.setAction("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.SAVED");
                                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) localIntent.putExtras(intent.getExtras());
                                        localBroadcastManager.sendBroadcast(localIntent);
                                        // Success leaves the block here so the error broadcast
                                        // below is not sent.
                                        break handling;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or the save threw an IOException.
                    this.sendErrorBroadcast(intent);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }

        // the notification stays while other requests wait
        if (queuedJobs.decrementAndGet() <= 0 && isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the running task
     * while the worker is busy; the CANCEL intent itself is still queued and later only decrements
     * the counter.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Set before the call so onHandleIntent and onDestroy know a notification must be
                // removed.
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (pendingTask != null) {
                    pendingTask.cancel();
                }

                stopForeground(true);
                isForeground = false;

                stopSelf();
            }
        }

        // Counted for every start, including CANCEL and null intents, which matches the single
        // unconditional decrement at the end of onHandleIntent.
        queuedJobs.incrementAndGet();
        // The superclass queues the intent for the worker thread and decides the restart
        // behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_SET_DOWNLOADED = "quavonix.opera.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "quavonix.opera.radio.ws.AudioCacheUpdater.action.CANCEL";

    private static final String EXTRA_FILENAME = "quavonix.opera.radio.ws.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "quavonix.opera.radio.ws.extra.KEY";
    private static final String EXTRA_PATH = "quavonix.opera.radio.ws.extra.PATH";
}

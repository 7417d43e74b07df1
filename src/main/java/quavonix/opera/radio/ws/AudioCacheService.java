/*
 * Keeps one current in-memory audio cache map and hands the slow work to other services through
 * Intents: downloads go to FileDownloader, persisting to AudioCacheSaver, reading back to
 * AudioCacheLoader, and marking a download in a non-current saved cache to AudioCacheUpdater.
 * Requests arrive as onStartCommand actions or as direct calls through the binder. Results come
 * back as local broadcasts to four inner receivers, which update the map, the pending-download set
 * and the foreground counter, then send this service's own AudioCache broadcasts. Each status
 * change stamps lastActivityTime, and comparing it with lastSaveTime decides whether a save runs
 * when the last foreground download ends or the service is destroyed.
 */
package quavonix.opera.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache service.
 * Handles audio cache management by delegating work to:
 * {@link AudioCacheSaver}, {@link AudioCacheLoader}, {@link AudioCacheUpdater} and {@link FileDownloader}.
 */
public class AudioCacheService extends Service implements CacheSession
{
    /**
     * Maps cache file names to in-memory maps; static, so it outlives one service instance and is
     * reachable through the static getCache. It stays null until the first putCache creates it, so
     * every reader must check for null.
     */
    private static Map<String, AudioCacheMap> serviceCaches;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the saved cache file that the current map belongs to; empty means none is selected
     * yet. It is also stamped into download and cancel intents, so a result can later be matched
     * back to the cache that was current when the request was made.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is in flight, which blocks a second save of the same name. It is
     * reset to empty when the saver reports SAVED, CANCELLED or ERROR for that name, and in
     * onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, which blocks a second load of the same name; it is
     * reset when the loader reports a result for it, and in onCreate and onDestroy.
     */
    private String loadingFileName;
    /**
     * When non-empty, this file is loaded as soon as the in-flight save ends, whatever its
     * outcome; loadCache clears it once that load has been started.
     */
    private String pendingFileName = "";
    /**
     * Number of downloads that raised the foreground notification and have not ended yet. Each end
     * decrements it; at zero or below it is clamped to 0, a save runs if the cache changed, and
     * the notification is removed.
     */
    private int foregroundCount;
    /**
     * Both are wall-clock milliseconds; isModified compares them, so a status change after the
     * last confirmed save marks the cache as dirty.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * URIs handed to FileDownloader that no receiver has reported as finished yet. It is set back
     * to null whenever it empties, so every reader checks for null first; being a set, it ignores
     * the re-add made by the DOWNLOADING branch.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates edit the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener; each status change is forwarded to it when it is non-null.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service adopts, so that the map's deletion results become DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the service object is constructed, before onCreate; onCreate later attaches the
     * status listener and replaces this map if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to the current map. Each change stamps lastActivityTime, which makes isModified
     * true until the next confirmed save, then sends STATUS_CHANGE and forwards the change to the
     * optional listener.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastActivityTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(key, state);
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };


    /**
     * Default cache size in number of items.
     */
    static int getDefaultCacheSize()
    {
        // The capacity is counted in items, not bytes.
        return 1024;
    }

    /**
     * The counter is incremented on every call, while the notification id stays the same, so
     * several concurrent downloads share one foreground notification and the counter records how
     * many must end before it is removed.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry and an empty name is ignored. The name check also keeps null
     * keys away from the ConcurrentHashMap, whose put and remove throw on null.
     */
    public static void putCache(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (serviceCaches == null)
            serviceCaches = new ConcurrentHashMap<>();
        if (serviceCaches == null)
            return;
        if (map != null)
            serviceCaches.put(fileName, map);
        else
            serviceCaches.remove(fileName);
    }

    /**
     * Returns null for an empty name, or when no map has been stored since the class was loaded.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || serviceCaches == null)
            return null;
        return serviceCaches.get(fileName);
    }

    /**
     * Persists a flag under the key "notfound_" plus the name, for example "notfound_news.cache",
     * in private preferences; mergeAndDelete skips names carrying it, even after a restart.
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Returns false unless markNotFound stored the flag for this exact name.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null)
            return false;
        return preferences.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Starts saving a cache by launching {@link AudioCacheSaver}.
     *
     * Nothing is started if the same file is already being saved.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        // A second request for a name whose save is still running is dropped, so repeated
        // SAVE_CACHE actions while the saver works start nothing.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is stored under the name before the saver is started, so it can be found through
        // the static getCache by that name.
        putCache(fileName, cacheMap);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILENAME", fileName);
        savingFileName = fileName;
        // On Android O and later this goes through startForegroundService, and the started service
        // is then expected to call startForeground promptly; on older releases it is a plain
        // startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * This setter and the three after it delegate to the current map and do nothing once cache is
     * null, which is the case after onDestroy.
     */
    public final void setItemPriority(String key, int priority)
    {
        if (cache != null)
            cache.setPriority(key, priority);
    }

    public final void setItemStateAt(String key, int position, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(key, position, state);
    }

    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(key, state);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
            cache.setFlag(key, flag);
    }

    /**
     * Returns an empty string when no map is present.
     */
    public final String getDefaultCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Start downloading an audio file using {@link FileDownloader} if needed.
     *
     * @param fromUri URI of the audio file to download
     * @param overwrite if set to false, begin download only if the file is not already cached
     * @param autoplay autoplay flag, passed on to the downloader
     * @param autoplayIntent pending intent sent once the file is downloaded if autoplay is set
     * @return true if the file is cached or being downloaded, false otherwise
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already handed to the downloader reports success at once, even with overwrite set,
        // so no second downloader request is sent for it.
        if (isPendingDownload(fromUri))
            return true;

        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // Check for cache hit
        if (!overwrite && cache.hasCachedFile(fromUri))
        {
            // A hit counts only if the file still exists on disk; an entry whose file is gone
            // falls through to a fresh download. A hit sets READY and broadcasts ALREADY_IN_CACHE
            // without raising any notification.
            String filePath = cache.getFilePath(fromUri);
            File f = new File(filePath);
            if (f.exists())
            {
                cache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        // When downloads are not allowed, the method returns false without changing any state.
        if (!NetworkState.isDownloadAllowed())
            return false;

        // Raising the notification here increments foregroundCount; the DOWNLOADED, CANCELLED and
        // ERROR handlers later decrement it. The text stays empty until a PROGRESS broadcast fills
        // in the file name.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Create the default cache directory
        File cacheDir = new File(cache.getDirectory());
        // The result of mkdirs is ignored; it is also false when the directory already exists.
        cacheDir.mkdirs();

        // Reserve the filename
        String filePath = cache.createFilePath(fromUri);
        // The reserved path is stored in the map first and read back from it for the TO_PATH extra
        // below, so the map and the downloader agree on the target.
        cache.setFilePath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("quavonix.opera.radio.ws.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", autoplay);
        // The receiver compares this name with currentFileName when the result arrives, which
        // tells it whether the download belongs to the cache that is current at that time or to
        // another saved cache.
        intent.putExtra("quavonix.opera.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("quavonix.opera.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);

        // Overwrite is never requested from the downloader
        intent.putExtra("quavonix.opera.radio.ws.extra.OVERWRITE", false);

        // Don't download html
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        // Responses of type text/html are listed as unacceptable, so the downloader is told not to
        // store them as audio.
        intent.putStringArrayListExtra("quavonix.opera.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", list);

        startService(intent);
        // The URI is recorded only after the downloader was started; isPendingDownload stays true
        // for it until a receiver removes it.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Start downloading the specified audio file.
     * This is a shortcut to startDownload(fromUri, false, false, null).
     *
     * @param fromUri URI of the audio file to download
     * @return true on success, false otherwise
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancel downloading the file at the specified URI.
     *
     * @param fromUri URI of the file to cancel
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;
        // Only QUEUED or DOWNLOADING items can be cancelled; for any other state the call does
        // nothing. The state change and the foreground bookkeeping happen later, in the receiver's
        // CANCELLED branch.
        CacheItem.CacheState state = cache.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;

        // Sent as the CANCEL action to the same FileDownloader service, carrying the URI and the
        // current cache name just as a download request does.
        Intent intent = new Intent("quavonix.opera.radio.ws.FileDownloader.action.CANCEL", null,
                getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.opera.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("quavonix.opera.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Delete a cached file.
     *
     * @param fromUri URI of the cached file to delete
     */
    public final boolean deleteFile(final String fromUri)
    {
        // Deletion uses the same NetworkState gate as downloading and returns false when it is
        // closed.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkState.isDownloadAllowed())
            return false;
        if (!cache.hasCachedFile(fromUri))
            return false;

        final String filePath = cache.getFilePath(fromUri);
        // An entry without a path reports success without touching the map.
        if (filePath == null || filePath.length() <= 0)
            return true;

        File f = new File(filePath);
        // When the file exists it is deleted asynchronously, and the method returns true before
        // the result is known; the map changes only on success. When the file is already missing,
        // the entry is reset at once and no DELETED broadcast is sent.
        if (f.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                    if (success)
                    {
                        // Clearing the flag and setting READY marks the entry as no longer holding
                        // a cached file.
                        cache.setFlag(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, filePath);
                    }
                    else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(filePath);
        else
        {
            cache.setFlag(fromUri, false);
            cache.setState(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is present.
     */
    public final CacheItem getCacheItem(String key)
    {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * This query and the three after it read the current map and fall back to false or an empty
     * string when it is null.
     */
    public final boolean isInCache(String key)
    {
        if (cache != null)
            return cache.contains(key);
        return false;
    }

    public final boolean hasCachedFile(String key)
    {
        if (cache != null)
            return cache.hasCachedFile(key);
        return false;
    }

    public final String getFilePath(String key)
    {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    public final String getTempPath(String key)
    {
        if (cache != null)
            return cache.getTempPath(key);
        return "";
    }

    /**
     * Merges and deletes a cache.
     *
     * @param fileName Name of the saved cache file
     */
    public final void mergeAndDelete(String fileName)
    {
        // Names flagged as not found and the current name are skipped, the latter because it would
        // merge the current cache into itself.
        if (fileName.length() <= 0 || isNotFound(this, fileName))
            return;
        if (fileName.equals(currentFileName))
            return;

        // Start loading and mark for deletion after loading it
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILENAME", fileName);
        intent.putExtra("quavonix.opera.radio.ws.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Sets the current cache filename.
     * Saves the previous cache and loads the target cache.
     *
     * @param fileName Name of the saved cache file
     */
    public final void selectFile(String fileName)
    {
        // Same name: nothing happens. With a named current cache, it is saved first and then
        // switchCache(fileName, false) runs. With no current name, switchCache(fileName, true)
        // runs, merging the unnamed map's items into a map already stored for fileName. After
        // onDestroy, when cache is null, only the switch runs.
        if (fileName.length() <= 0)
            return;
        if (cache != null)
        {
            if (fileName.equals(currentFileName))
            {
                return;
            }
            if (currentFileName != null && currentFileName.length() > 0)
            {
                saveCurrentCache();
            }
            else
            {
                switchCache(fileName, true);
                return;
            }
        }
        switchCache(fileName, false);
    }

    /**
     * With no map stored under the name, an empty map becomes current, is stored under the name
     * and the loader is started; when LOADED later arrives for the current name, the receiver
     * calls this method again, and since a map was stored under that name here, getCache then
     * finds one and the stored-map branch runs.
     */
    private void switchCache(String fileName, boolean saveCurrent)
    {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            loadCache(fileName);
        }
        else
        {
            // Listeners are re-attached because a map found in serviceCaches may have been stored
            // without them.
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            // Merging is skipped when both references are the same map, which would merge it into
            // itself.
            if (saveCurrent && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        // The name is updated only after the map swap, in both branches.
        currentFileName = fileName;
    }

    /**
     * Runs before switchCache replaces cache, so the outgoing map is the one stored and saved
     * under its own name.
     */
    private void saveCurrentCache()
    {
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Used when the last foreground download ends and in onDestroy; an empty currentFileName makes
     * startSaving return without saving.
     */
    private void saveIfModified()
    {
        if (isModified())
            startSaving(currentFileName, cache);
    }

    /**
     * Example: with lastActivityTime at 5000 and lastSaveTime at 4000 it returns true; after a
     * SAVED confirmation stamps a later lastSaveTime, it returns false until the next status
     * change. Both fields start at 0, so a service with no activity reports false.
     */
    private boolean isModified()
    {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again, and setOngoing keeps the user from dismissing
     * the notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Always saves the current map, even when cacheFile names a different file, such as an
     * explicit FILENAME in a SAVE_CACHE intent.
     */
    private void saveCache(String cacheFile)
    {
        startSaving(cacheFile, cache);
    }

    private void addPendingDownload(String fromUri)
    {
        // The set is created lazily because the receivers set it to null whenever it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final void loadCache(String fileName)
    {
        // A name whose load is already in flight is not loaded again.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILENAME", fileName);
        loadingFileName = fileName;

        startService(intent);
        // Starting the pending file's load here consumes the request, so the saver receiver won't
        // start it a second time.
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Every broadcast helper below sends through LocalBroadcastManager, so only receivers in this
     * process see them, each with CATEGORY_DEFAULT; this one carries the state as its enum
     * constant name.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.STATUS", status.name());
        intent.putExtra("quavonix.opera.radio.ws.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the downloader receiver for the current cache, and by the updater receiver once a
     * download has been written into another saved cache.
     */
    final void broadcastDownloaded(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.opera.radio.ws.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends no message extra and an empty FILE extra, so
     * listeners get an error that is not tied to any item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.opera.radio.ws.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String fromUri)
    {
        // False whenever the set is null, which is its state after every pending download has been
        // removed.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a fresh binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Create broadcast receivers.
     * Create and registers the notification channel on Oreo and up.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward; below that, the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the progress notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map if it is null or the shared EMPTY map, then attaches the status
        // listener, which the field initializer did not do.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cache.statusListener = statusListener;
        // directory is a static field of AudioCacheMap, so this sets the directory for every map;
        // it lies under the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        // register receivers
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("quavonix.opera.radio.ws.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("quavonix.opera.radio.ws.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("quavonix.opera.radio.ws.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("quavonix.opera.radio.ws.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("quavonix.opera.radio.ws.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverReceiverFilter = new IntentFilter("quavonix.opera.radio.ws.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                // Cleared together with the registration, so no save recorded before this instance
                // started blocks a new one.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderReceiverFilter = new IntentFilter("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                // Cleared together with the registration, so no load recorded before this instance
                // started blocks a new one.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterReceiverFilter = new IntentFilter("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // unregister receivers
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered first, so no result broadcast can reach a map that is
            // about to be detached.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while the map is still attached; startSaving stores it in serviceCaches, so the
        // outgoing map stays reachable after cache is nulled. savingFileName was just cleared, so
        // an earlier save of the same name does not block this one.
        saveIfModified();

        if (cache != null)
        {
            // Detaching the listeners stops a stored map from calling back into this destroyed
            // instance; with cache null, the public delegates do nothing from then on.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, so the service is running for
        // later binder calls.
        if (action.equals("quavonix.opera.radio.ws.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("quavonix.opera.radio.ws.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when isModified is true; otherwise it
            // always runs, subject to startSaving's duplicate check.
            if (!onlyIfChanged || isModified())
                saveCache(fileName);
        }
        else if (action.equals("quavonix.opera.radio.ws.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // The load completes through the loader receiver, which switches maps only if the
            // loaded name is still the current one.
            loadCache(fileName);
        }
        else if (action.equals("quavonix.opera.radio.ws.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("quavonix.opera.radio.ws.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new start or bind request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receives broadcasts from {@link FileDownloader}.
     *
     * Handles broadcast aiming for the current cache.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * An event is applied to the current map when it targets the current cache by name, or
         * when the current map already holds the URI; otherwise only the DOWNLOADED branch does
         * anything, by handing the result to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String broadcastCacheFileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.AUDIO_CACHE_FILENAME");
            boolean targetCurrentCache = broadcastCacheFileName != null && broadcastCacheFileName.equals(currentFileName);

            if ("quavonix.opera.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The URI is re-added to the pending set, which also covers downloads this
                    // instance did not start itself.
                    if (targetCurrentCache || cache.contains(fromUri))
                    {
                        String filePath = intent.getStringExtra("quavonix.opera.radio.ws.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }

            if ("quavonix.opera.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (targetCurrentCache || cache.contains(fromUri))
                    {
                        String filePath = intent.getStringExtra("quavonix.opera.radio.ws.extra.TO_PATH");
                        // The flag marks the entry as having a cached file, which the cache-hit
                        // check in startDownload then relies on.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
                        // An autoplay intent cancelled by its owner throws CanceledException,
                        // which is ignored, so the rest of the bookkeeping still runs.
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the URI is removed from the pending set, since removing
                        // it first would make isPendingDownload false. Example: two downloads
                        // raise the count to 2; the first DOWNLOADED brings it to 1 and the
                        // notification stays, the second brings it to 0, saves if modified and
                        // removes the notification.
                        boolean isForegroundDownload = targetCurrentCache || isPendingDownload(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, filePath);

                        // Remove foreground notification if needed
                        if (isForegroundDownload && --foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    // A result for another saved cache is passed to AudioCacheUpdater as
                    // SET_DOWNLOADED. All original extras are copied, autoplay ones included, then
                    // the cache name, KEY and PATH are set; this can happen alongside the block
                    // above when the current map also holds the URI.
                    if (!targetCurrentCache)
                    {
                        // Save to non-current cache
                        String filePath = intent.getStringExtra("quavonix.opera.radio.ws.extra.TO_PATH");
                        if (broadcastCacheFileName != null && broadcastCacheFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0 &&
                                filePath != null && filePath.length() > 0)
                        {
                            Intent updaterIntent = new Intent("quavonix.opera.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("quavonix.opera.radio.ws.extra.AUDIO_CACHE_FILENAME", broadcastCacheFileName);
                            updaterIntent.putExtra("quavonix.opera.radio.ws.extra.KEY", fromUri);
                            updaterIntent.putExtra("quavonix.opera.radio.ws.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (targetCurrentCache || cache.contains(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("quavonix.opera.radio.ws.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("quavonix.opera.radio.ws.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("quavonix.opera.radio.ws.extra.TO_PATH");
                        // The file name is cut after the last '/' or, failing that, the last '\';
                        // for example "/files/audio_cache/track.mp3" becomes "track.mp3". Without
                        // a separator the whole path is shown.
                        String fileName = "";
                        if (path != null)
                        {
                            fileName = path;
                            int filenamePos = fileName.lastIndexOf('/');
                            if (filenamePos < 0)
                                filenamePos = fileName.lastIndexOf('\\');
                            if (filenamePos >= 0)
                                fileName = fileName.substring(filenamePos + 1);
                        }
                        // Byte counts are cast to int for setProgress; the notify call uses the
                        // same id as startForeground, so it updates the foreground notification in
                        // place.
                        Notification not = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, not);
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (targetCurrentCache || cache.contains(fromUri))
                    {
                        // The counter is decremented only for downloads that are current or
                        // pending, matching the increment made when they were started.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Remove foreground notification if needed
                        if (targetCurrentCache || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            if (--foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (targetCurrentCache || cache.contains(fromUri))
                    {
                        // Error text from the downloader is passed on with the URI; without it,
                        // the generic broadcastError is sent. The foreground bookkeeping then
                        // follows the same rule as for cancellation.
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("quavonix.opera.radio.ws.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("quavonix.opera.radio.ws.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Remove foreground notification if needed
                        if (targetCurrentCache || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            if (--foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives save confirmations from the {@link AudioCacheSaver}.
     * Starts loading the pending cache file, if any.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each result is applied only when its name matches savingFileName; results for other
            // names are ignored.
            if ("quavonix.opera.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // The confirmation time becomes lastSaveTime, so isModified stays false until
                    // the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // A queued load starts only once the save has ended, whether it succeeded, was
                    // cancelled or failed.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives answers from the {@link AudioCacheLoader}.
     * Broadcasts a loaded notice when the loading is successful.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Merge results are handled apart from normal loads; mergeAndDelete never sets
            // loadingFileName, so this path does not reset it.
            if ("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean deleted = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            // The loaded map becomes the current one after the previous current
                            // map is merged into it, and it is then stored under the current name
                            // rather than under the loaded name.
                            AudioCacheMap mergeCache = getCache(fileName);
                            if (mergeCache != null)
                            {
                                if (mergeCache != null)
                                {
                                    mergeCache.deleteListener = deleteCallback;
                                    mergeCache.statusListener = statusListener;
                                    if (mergeCache != cache && cache != null)
                                        mergeCache.merge(cache);
                                    cache = mergeCache;
                                    putCache(currentFileName, cache);
                                }

                                // The saved cache file is resolved by name inside the app's
                                // private files directory and deleted asynchronously; the DELETED
                                // or error broadcast carries an empty URI because no audio entry
                                // is involved.
                                File f = getFileStreamPath(fileName);
                                String filePath = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            if (success)
                                                broadcastDeleted("", filePath);
                                            else
                                                broadcastErrorMessage("", getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }).execute(filePath);
                                }
                                // Flagging the name and dropping its map means later
                                // mergeAndDelete calls for it stop early.
                                markNotFound(AudioCacheService.this, fileName);
                                if (serviceCaches != null)
                                    serviceCaches.remove(fileName);
                                deleted = true;
                            }
                        }
                        if (deleted)
                        {
                            // Stamping activity makes isModified true, so the next save writes the
                            // merged contents.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            // For a merge, a missing file is only flagged, so it won't be tried again; for a
            // normal load of the in-flight name, an error is broadcast and the in-flight name is
            // cleared.
            if ("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("quavonix.opera.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("quavonix.opera.radio.ws.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without any broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives and handles broadcasts from {@link AudioCacheUpdater}.
     *
     * Broadcasts downloaded notices and removes pending downloads if needed.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Reached after the downloader receiver forwarded a result for a non-current cache.
            // Autoplay fires here as well; the pending set and the foreground counter change only
            // if this instance still lists the URI as pending, while DOWNLOADED is broadcast in
            // both cases.
            if ("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String savePath = intent.getStringExtra("quavonix.opera.radio.ws.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore
                            }
                        }
                    }
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, savePath);

                        // Remove foreground notification if needed
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, savePath);
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Remove foreground notification if needed
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("quavonix.opera.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("quavonix.opera.radio.ws.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Remove foreground notification if needed
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

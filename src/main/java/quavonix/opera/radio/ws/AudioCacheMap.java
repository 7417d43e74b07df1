package quavonix.opera.radio.ws;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: which file holds which URL, with its state and downloaded flag. It keeps at most
 * its size in items, deleting the files of the oldest, and is saved to and loaded from a file in the
 * app's files folder.
 */
public class AudioCacheMap {

    /** Told when the map deletes the file of an item it drops. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** The map of no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder downloaded files go into, set by AudioCacheService. */
    static String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = itemFor(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setState(String key, int priority, CacheItem.CacheState state) {
        setPriority(key, priority);
        setState(key, state);
    }

    public void setPriority(String key, int priority) {
        itemFor(key).priority = priority;
    }

    public void setFlag(String key, boolean flag) {
        itemFor(key).keep = flag;
    }

    public void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /** Where a download of the URL is kept until it is complete. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /** Is the URL downloaded into a file? */
    public boolean hasCachedFile(String key) {
        CacheItem item = getItem(key);
        return item.keep && item.filePath.length() > 0;
    }

    public String getDirectory() {
        return directory;
    }

    /** A file path in the cache folder for the URL. */
    public String createFilePath(String key) {
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /** Adds the other map's items that this one lacks or has not downloaded. */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.keep && entry.getValue().keep)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Saves the map to the named file in the app's files folder, unless the task is cancelled. */
    public void save(Context context, String fileName, CancelableTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (task.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                            .put("filePath", item.filePath).put("keep", item.keep).put("priority", item.priority));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Loads the items of the named file into the map, unless the task is cancelled. */
    public void load(Context context, String fileName, CancelableTask task) throws IOException {
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            int count;
            while (read < data.length && (count = in.read(data, read, data.length - read)) > 0) {
                read += count;
            }
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.filePath = entry.getString("filePath");
                item.keep = entry.getBoolean("keep");
                item.priority = entry.getInt("priority");
                synchronized (this) {
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + fileName, e);
        }
    }
}

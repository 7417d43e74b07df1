package quavonix.opera.radio.ws;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The tracks a screen plays, with the current one, the playback state and the repeat and shuffle
 * modes. Screens build it from their string-array resources, PlaylistManagers expand its playlist
 * files into streams and save it to a file, and AudioService plays it.
 */
public class Playlist {

    /**
     * The names are saved in the JSON and read back with valueOf. Renaming a constant makes saved
     * files fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a listener's skip, or the end of a track. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** The track type of an entry whose file is an audio file in the playlist's asset folder. */
    static final String TYPE_ASSET = "asset";
    /** The track type of a live stream; a stream entry naming a .pls or .m3u file is expanded. */
    static final String TYPE_STREAM = "stream";

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String version;
    public String info;
    public String extra;
    public String options;
    public String source;
    public String path;
    public String baseUrl;
    public String imageUrl;
    /** The asset folder that asset tracks are read from. */
    public String folder;
    /** The class name of the screen that shows the playlist. */
    public String className;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Final: builders and expanders fill this same list.
     */
    public final ArrayList<AudioItem> items = new ArrayList<>();
    /** The order of the item indexes when shuffling. */
    public ArrayList<Integer> shuffleOrder;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match; the first match wins.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track. For example, 5 on 3 items gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Are both the same playlist, by id? */
    public boolean matches(Playlist other) {
        // Two playlists with null ids never match.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new shuffle order of the items. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The items' indexes in the order they play. */
    private ArrayList<Integer> playingOrder() {
        if (playOrder == ShuffleMode.SHUFFLE) {
            // A new order is made when the item count changed. For example, an order of 3 kept for
            // 5 items is rebuilt.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track, as the shuffle mode orders them. At the end of a track (AUTOMATIC) a
     * repeated track stays; past the last track it wraps around only when the playlist repeats.
     *
     * @return whether there is a track to play.
     */
    public boolean advance(TrackAdvance advance) {
        return move(advance, 1);
    }

    /** Moves to the previous track, wrapping around to the last only when the playlist repeats. */
    public boolean previous() {
        return move(TrackAdvance.MANUAL, -1);
    }

    private boolean move(TrackAdvance advance, int step) {
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a track, ONE_TRACK keeps the current index, but only when there is a valid
        // one.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = playingOrder();
        // With no current track, indexOf gives -1, so the next track is the order's first.
        int position = order.indexOf(currentIndex) + step;
        if (position < 0 || position >= order.size()) {
            // ONE_TRACK wraps on a listener's skip but not at the end of a track.
            boolean wrap = repeatMode == RepeatMode.ALL_TRACKS
                    || (repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.MANUAL);
            if (!wrap) {
                return false;
            }
            // With 3 items, position 3 wraps to 0 and position -1 wraps to 2.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Is a track entry a playlist file (.pls or .m3u) that must be fetched and expanded into streams? */
    static boolean isPlaylistFile(String file, String type) {
        // Locale.US keeps lowercasing independent of the device language. The query is cut, so
        // "list.PLS?x=1" becomes "list.pls".
        String name = file.toLowerCase(Locale.US);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Only stream entries are expanded; an asset named .m3u is played as a file.
        return TYPE_STREAM.equals(type) && (name.endsWith(".pls") || name.endsWith(".m3u"));
    }

    /** Do the track resources name playlist files that must be expanded? */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The shorter of the two arrays bounds the scan.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isPlaylistFile(files[i], types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Adds an item for each entry of the four track arrays. */
    void addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The other three arrays must be at least as long as files, or indexing throws.
        for (int i = 0; i < files.length; i++) {
            items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
        }
    }

    static AudioItem createItem(String file, String title, String description, String type) {
        AudioItem.Source source = TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
                : TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.URL;
        return new AudioItem(title, file, description, source);
    }

    /** Builds a screen's playlist from its string-array resources. */
    public static class PlaylistBuilder extends Playlist {

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            addItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
            return this;
        }

        public Playlist build() {
            // The folder defaults to the id, so asset tracks are read from a folder named like the
            // playlist.
            if (folder == null) {
                folder = id;
            }
            return this;
        }
    }

    /**
     * Expands a playlist's track entries: each playlist file (.pls or .m3u) is fetched over HTTP and
     * replaced by the streams it lists; the other entries are kept as they are.
     */
    public static class PlaylistExpander extends Playlist {
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Volatile, so cancel and isRunning work from threads other than the one expanding.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private boolean done;
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Cancelling is seen between entries and between lines. A connect or read in
                // progress is bounded only by the 15 s timeouts.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (!isPlaylistFile(files[i], types[i])) {
                        items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
                        continue;
                    }
                    ArrayList<String> streams = readStreams(files[i]);
                    // A playlist file listing no streams fails the whole expansion. Entries
                    // already added stay, but build gives null.
                    if (streams.isEmpty()) {
                        failed = true;
                        return this;
                    }
                    for (String stream : streams) {
                        // Every stream takes the title and description of its playlist file's
                        // entry.
                        items.add(new AudioItem(titles[i], stream, descriptions[i], AudioItem.Source.STREAM));
                    }
                }
                done = true;
            } catch (IOException e) {
                // Any I/O failure, a timeout or a non-200 status included, marks the expansion
                // failed.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The stream URLs that a .pls or .m3u file lists. */
        private ArrayList<String> readStreams(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            ArrayList<String> streams = new ArrayList<>();
            try {
                // Any status other than 200 fails.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // A cancel stops reading; the streams found so far are returned.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
                        // .pls: FileN=url
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        // .m3u: a URL on each line that isn't a #comment
                        streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // Null after a failure or a cancel, even one that came after the entries were done.
            if (!done || cancelled) {
                return null;
            }
            if (folder == null) {
                folder = id;
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Has expanding not started yet? */
        public boolean isPending() {
            // Pending only while none of the four flags is set.
            return !running && !done && !failed && !cancelled;
        }
    }

    /** Saves a playlist to a file in the app's files folder as JSON, and reads it back. */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: setting CANCELLED from another thread stops a read between chunks.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read was last modified. */
        public long timestamp;
        private Playlist playlist;
        private String json;

        /**
         * For reading only; write needs the playlist given to the other constructor.
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private static File fileFor(Context context, String filename) {
            return new File(context.getFilesDir(), filename);
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void read(Context context, String filename) throws IOException {
            File file = fileFor(context, filename);
            // A missing file or a directory throws before the state changes.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = LoadState.READING;
            timestamp = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != LoadState.CANCELLED) {
                    int count = in.read(data, read, data.length - read);
                    // The file ended early; only the bytes read are decoded.
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                json = new String(data, 0, read, StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // DONE unless cancelled meanwhile, in which case the JSON may be partial.
            finish();
        }

        /** The playlist in the file read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject object = new JSONObject(json);
                // The current track, the shuffle order, the load mode and the playback state are
                // not saved. A read playlist starts with no current track and stopped.
                Playlist result = new Playlist();
                result.id = object.optString("id", null);
                result.title = object.optString("title", null);
                result.description = object.optString("description", null);
                result.author = object.optString("author", null);
                result.category = object.optString("category", null);
                result.version = object.optString("version", null);
                result.info = object.optString("info", null);
                result.extra = object.optString("extra", null);
                result.options = object.optString("options", null);
                result.source = object.optString("source", null);
                result.path = object.optString("path", null);
                result.baseUrl = object.optString("baseUrl", null);
                result.imageUrl = object.optString("imageUrl", null);
                result.folder = object.optString("folder", null);
                result.className = object.optString("className", null);
                // repeatMode and playOrder are required, and unknown names fail the read.
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.playOrder = ShuffleMode.valueOf(object.getString("playOrder"));
                JSONArray array = object.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Each item needs a title, a url and a known source name; its description is
                    // optional.
                    AudioItem item = new AudioItem(entry.getString("title"), entry.getString("url"),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist to the file. */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            try (OutputStream out = new FileOutputStream(fileFor(context, filename))) {
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("category", playlist.category);
                object.put("version", playlist.version);
                object.put("info", playlist.info);
                object.put("extra", playlist.extra);
                object.put("options", playlist.options);
                object.put("source", playlist.source);
                object.put("path", playlist.path);
                object.put("baseUrl", playlist.baseUrl);
                object.put("imageUrl", playlist.imageUrl);
                object.put("folder", playlist.folder);
                object.put("className", playlist.className);
                // Enum names are written so that readPlaylist can valueOf them.
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("playOrder", playlist.playOrder.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("url", item.url);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                object.put("items", array);
                // Written in one call once the whole JSON is built, as UTF-8, which read decodes.
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write the playlist", e);
            }
            finish();
        }

        private void finish() {
            // A cancel stays visible rather than being replaced by DONE.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}

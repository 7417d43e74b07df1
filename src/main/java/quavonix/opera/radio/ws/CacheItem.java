package quavonix.opera.radio.ws;

/** What the audio cache knows of one URL: its state, the file that holds it and whether it is downloaded. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The path of the file the URL is (or is being) downloaded into. */
    public String filePath = "";
    /** Is the file downloaded, to be kept? */
    public boolean keep;
    /** The playback position in the track. */
    public int priority;

    /** The item of a URL the cache doesn't know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

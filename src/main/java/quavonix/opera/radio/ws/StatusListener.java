package quavonix.opera.radio.ws;

/** Told when the state of a URL in an {@link AudioCacheMap} changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}

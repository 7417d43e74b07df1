package quavonix.opera.radio.ws;

/** The audio cache as a screen holds it while bound: implemented by {@link AudioCacheService}. */
public interface CacheSession {
}

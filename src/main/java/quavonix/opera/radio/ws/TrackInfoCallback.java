package quavonix.opera.radio.ws;

/** Told the tags an {@link AssetInfoTask} or {@link RemoteFileInfoTask} read: null when it could not read them. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}

package quavonix.opera.radio.ws;

/** Told what a {@link RemoteInfoTask} found on a stream's status page. */
public interface DownloadListener {
    void onSuccess(ListenerStats stats);

    /**
     * @param url the stream's URL
     * @param error {@link RemoteInfoTask#ERROR_NO_PAGE}, {@link RemoteInfoTask#ERROR_UNREACHABLE}
     *            or {@link RemoteInfoTask#ERROR_NOT_STATS}
     */
    void onDownloadFailed(String url, int error);
}

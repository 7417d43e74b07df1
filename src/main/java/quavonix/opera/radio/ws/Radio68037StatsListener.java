/*
 * Turns a listener-stats download for one item into a call to the owner's showTrackInfo, whether
 * the download succeeds or fails.
 */
package quavonix.opera.radio.ws;

final class Radio68037StatsListener implements DownloadListener {
    Radio68037StatsListener(final Radio68037 r, final AudioItem t) {
        owner = r;
        item = t;
    }

    @Override
    public final void onSuccess(final ListenerStats s) {
        owner.showTrackInfo(item, s);
    }

    @Override
    public final void onDownloadFailed(final String url, final int error) {
        // Only these two error codes record the URL as lastBadHtml; on any failure the info still
        // shows, with empty stats.
        if (error == RemoteInfoTask.ERROR_NOT_STATS || error == RemoteInfoTask.ERROR_NO_PAGE) {
            owner.lastBadHtml = url;
        }
        owner.showTrackInfo(item, ListenerStats.empty());
    }

    private final Radio68037 owner;
    private final AudioItem item;

}

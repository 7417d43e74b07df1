package quavonix.opera.radio.ws;

final class Radio68037Closure15 implements DownloadListener {
    Radio68037Closure15(final Radio68037 r, final AudioItem t) {
        owner = r;
        item = t;
    }

    @Override
    public final void onSuccess(final ListenerStats s) {
        Radio68037.access$3100(owner, item, s);
    }

    @Override
    public final void onDownloadFailed(final String html, final int error) {
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
        Radio68037.access$3100(owner, item, ListenerStats.empty());
    }

    private final Radio68037 owner;
    private final AudioItem item;

}

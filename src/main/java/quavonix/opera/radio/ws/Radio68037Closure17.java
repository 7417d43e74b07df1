package quavonix.opera.radio.ws;

final class Radio68037Closure17 implements Runnable {
    Radio68037Closure17(final Radio68037 r, final AudioItem t) {
        owner = r;
        item = t;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio68037.access$5300(owner);
        Radio68037.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio68037.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio68037 owner;
    private final AudioItem item;
}

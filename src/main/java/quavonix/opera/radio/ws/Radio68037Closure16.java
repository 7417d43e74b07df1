package quavonix.opera.radio.ws;

final class Radio68037Closure16 implements TrackInfoCallback {
    Radio68037Closure16(final Radio68037 r, final AudioItem t) {
        owner = r;
        item = t;
    }

    @Override
    public final void onTrackInfo(final TrackDetails d) {
        owner.removeDialog(3);
        Radio68037.access$5300(owner);
        owner.trackInfoTitle = item.title;

        if (d != null) {
            owner.trackInfoArtist = d.artist;
            owner.trackInfoAlbum = d.album;
            owner.trackInfoYear = d.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio68037.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio68037.access$5500(owner);
        owner.showDialog(2);
    }

    private final Radio68037 owner;
    private final AudioItem item;

}

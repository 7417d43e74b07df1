/*
 * Fills the owning screen's track-info fields from the details looked up for one item, then
 * replaces the progress dialog with the track-info dialog.
 */
package quavonix.opera.radio.ws;

final class Radio68037DetailsListener implements TrackInfoCallback {
    Radio68037DetailsListener(final Radio68037 r, final AudioItem t) {
        owner = r;
        item = t;
    }

    @Override
    public final void onTrackInfo(final TrackDetails d) {
        owner.removeDialog(Radio68037.DIALOG_GETTING_TRACK_DETAILS);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year blanked so that no
        // earlier track's values remain.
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
        // Reset so the dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(Radio68037.DIALOG_TRACK_INFO);
    }

    private final Radio68037 owner;
    private final AudioItem item;

}

/*
 * Runnable that shows the track-info dialog for one item using only its title and description,
 * with the artist, album, year and shoutcast fields blanked.
 */
package quavonix.opera.radio.ws;

final class Radio68037PlainTrackInfo implements Runnable {
    Radio68037PlainTrackInfo(final Radio68037 r, final AudioItem t) {
        owner = r;
        item = t;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio68037.DIALOG_GETTING_TRACK_DETAILS);
        // Clears the pending item and the task so no lookup stays recorded as outstanding.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Radio68037.DIALOG_TRACK_INFO);
    }

    private final Radio68037 owner;
    private final AudioItem item;
}

/*
 * Runnable that closes the track-details progress dialog and shows a long toast saying that track
 * info could not be fetched.
 */
package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Radio68037TrackInfoFailed implements Runnable {
    Radio68037TrackInfoFailed(final Radio68037 r) {
        owner = r;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio68037.DIALOG_GETTING_TRACK_DETAILS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio68037 owner;
}

package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Radio68037Closure18 implements Runnable {
    Radio68037Closure18(final Radio68037 r) {
        owner = r;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio68037 owner;
}

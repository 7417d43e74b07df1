package quavonix.opera.radio.ws;

import android.content.Context;

/** The audio preferences the screens read. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens play with: this app has only the stream player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

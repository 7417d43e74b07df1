package quavonix.opera.radio.ws;

import android.os.AsyncTask;

/** A track-info lookup that runs in the background; the screens keep the running one to cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

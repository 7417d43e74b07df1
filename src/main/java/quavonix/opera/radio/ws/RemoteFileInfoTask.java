/*
 * Reads the tags of an audio file at a URL on a worker call and hands TrackDetails, or null when
 * the URL can't be read, to the callback; it mirrors AssetInfoTask and borrows its release helper.
 */
package quavonix.opera.radio.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL in the background. */
public class RemoteFileInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoCallback callback;

    public RemoteFileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}

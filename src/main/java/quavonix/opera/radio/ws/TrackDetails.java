package quavonix.opera.radio.ws;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file: its title, artist, album and year. */
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source; a missing tag is empty. */
    static TrackDetails from(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

package quavonix.opera.radio.ws;

/**
 * A stream's statistics, as its Shoutcast server's status page 7.html gives them:
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    /** The status the server gives: 1 when the stream is on the air. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The statistics of a stream that gave none. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a status page.
     *
     * @return the statistics, or null when the page isn't a status page.
     */
    static ListenerStats parse(String page) {
        String lower = page.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.online = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            stats.songTitle = values[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The title of the song playing, or the station's name. */
    public String getSongTitle() {
        return songTitle;
    }
}

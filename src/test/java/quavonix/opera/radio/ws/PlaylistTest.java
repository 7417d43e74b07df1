/*
 * Unit tests of Playlist under Robolectric. They check how advance and previous move the current
 * index under each repeat mode, and that shuffle visits every track once in shuffleOrder. They
 * also check that PlaylistLoader writes and reads back a track whose details are null, and which
 * station resources and URLs count as playlist files.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application gives PlaylistLoader and isExpandable a Context for files and
     * resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of size URL tracks titled Track 0, Track 1 and so on, with the current
     * index set to 0; a size of 0 gives the empty playlist used at the end of the first test.
     */
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("Track " + i, "http://localhost/" + i, "", AudioItem.Source.URL));
        }
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void movesFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic advance from the last track, index 2 of 3, returns false
        // and leaves the index where it was.
        assertFalse(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance replay the same track, so advance reports true
        // while the index stays 2.
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // A listener's skip leaves a repeated track, wrapping around
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // At index 0 with repeat off there is no earlier track; under ALL_TRACKS previous wraps
        // from 0 to the last index, 2, and the next automatic advance wraps back to 0.
        assertFalse(playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // An empty playlist cannot advance, even on a manual skip.
        assertFalse(playlist(0).advance(Playlist.TrackAdvance.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOrder() {
        Playlist playlist = playlist(6);
        playlist.playOrder = Playlist.ShuffleMode.SHUFFLE;
        // shuffle fills shuffleOrder, and play starts at its first entry. Each automatic advance
        // must land on an index not yet played, and the loop ends when advance returns false. By
        // then all six tracks have played, and the last one is shuffleOrder's final entry.
        playlist.shuffle();
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        assertEquals(playlist.shuffleOrder.get(5).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void aTrackWithoutDetailsIsReadBackAfterASave() throws IOException {
        Playlist playlist = playlist(1);
        AudioItem item = playlist.items.get(0);
        // Clearing every detail field makes write and read handle a null description, artist,
        // album and year; the title must still come back.
        item.description = item.artist = item.album = item.year = null;
        new Playlist.PlaylistLoader(playlist).write(context, "bare.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "bare.json");
        assertEquals("Track 0", loader.readPlaylist(context).items.get(0).title);
    }

    @Test
    public void onlyStreamsNamingPlaylistFilesAreExpandable() {
        // The Radio68037 station resources count as expandable and the Audio536906 ones do not.
        // isPlaylistFile accepts an uppercase .M3U with a query string for the stream type, but
        // rejects a .pls given type url and an .mp3 given type stream.
        assertTrue(Playlist.isExpandable(context, R.array.Radio68037_track_types, R.array.Radio68037_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio536906_track_types, R.array.Audio536906_track_files));
        assertTrue(Playlist.isPlaylistFile("http://localhost/a.M3U?x=1", "stream"));
        assertFalse(Playlist.isPlaylistFile("http://localhost/a.pls", "url"));
        assertFalse(Playlist.isPlaylistFile("http://localhost/a.mp3", "stream"));
    }
}

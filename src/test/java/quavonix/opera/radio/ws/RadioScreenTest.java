/*
 * Shared Robolectric checks that every radio screen must pass. Each subclass names its activity
 * class, and the fixtures open that screen through ScreenHarness before each test and close the
 * harness after it. The harness serves two stations and binds AudioService, so each test drives
 * the screen through clicks and menu items. It then calls pump to run started services and the
 * main looper before reading AudioService state and the views. The tests cover playback controls,
 * refresh, the paused time blink, playlist-file expansion, sharing, track-info statistics, and
 * repeat and shuffle settings.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs of a radio screen, run from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioScreenTest<T extends Activity> {
    /**
     * A status page body whose comma fields, as TrackInfoTest reads them, give 12 current
     * listeners, online 1, 40 peak, 100 max, 9 unique, 128 kbps and the song title Nessun dorma.
     */
    static final String STATS = "<html><body>12,1,40,100,9,128,Nessun dorma</body></html>";

    ScreenHarness harness;
    ActivityController<T> controller;
    T screen;

    /**
     * Each subclass returns its screen's activity class. Lowercased, its simple name is also the
     * folder of station files that ScreenHarness serves.
     */
    abstract Class<T> screenClass();

    @Before
    public void open() throws Exception {
        // The harness must exist before launch, since its constructor starts the local server and
        // sets up the AudioService binding the screen uses.
        harness = new ScreenHarness(screenClass().getSimpleName());
        controller = harness.launch(screenClass());
        screen = controller.get();
    }

    @After
    public void close() {
        // Closing destroys every launched screen and AudioService and closes the server, so no
        // registered receiver carries over into the next test.
        harness.close();
    }

    private String nowPlaying() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * True only when the pause button is visible and the play button gone, the state the screen
     * shows while playing.
     */
    private boolean showsPause() {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    /**
     * Pumping after a click lets the services the click started, and the work it posted to the
     * main looper, finish before the test asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.pump();
    }

    @Test
    public void opensPlaysTheFirstStationAndTheControlsWork() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The harness serves two station files, so the list has two rows and playback starts on
        // the first one, LIVE1.
        assertEquals(2, list.getAdapter().getItemCount());
        AudioService audio = harness.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals(ScreenHarness.LIVE1, audio.getCurrentItem().url);
        assertEquals("Opera Classics", nowPlaying());
        assertTrue(showsPause());

        // Clicking row 1 switches to LIVE2, the stream listed in station2.m3u.
        ScreenHarness.row(screen, 1).performClick();
        harness.pump();
        assertEquals(ScreenHarness.LIVE2, audio.getCurrentItem().url);
        assertEquals("Opera Live", nowPlaying());

        // Pause hides the pause button, play brings it back, and stop hides it again.
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertFalse(showsPause());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(showsPause());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertFalse(showsPause());
    }

    @Test
    public void thePlayingStationStaysCurrentAfterRefresh() {
        // Refresh rebuilds the playlist, yet the playing station's index must stay 1, so that stop
        // and then play resume LIVE2 rather than the first station.
        ScreenHarness.row(screen, 1).performClick();
        harness.pump();
        ScreenHarness.pickOptionsItem(screen, R.id.refresh);
        harness.pump();
        AudioService audio = harness.audio.get();
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        click(R.id.play);
        assertEquals(ScreenHarness.LIVE2, audio.getCurrentItem().url);
    }

    /**
     * Advances the main looper in three 500 ms steps and reports whether the current-time view's
     * visibility changed in any step: a blink shows as a change, a steady view as none.
     */
    private boolean timeBlinks() {
        View time = screen.findViewById(R.id.time_current);
        boolean changed = false;
        for (int i = 0; i < 3; i++) {
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            changed |= time.getVisibility() != before;
        }
        return changed;
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        // The view is steady while playing and blinks once paused. After play the blinking must
        // stop, with the view left visible rather than caught halfway through a blink.
        assertFalse(timeBlinks());
        click(R.id.pause);
        assertTrue(timeBlinks());
        click(R.id.play);
        assertFalse(timeBlinks());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void refreshExpandsThePlaylistFilesAndAFailureStopsItsProgress() {
        // Replacing station1.pls with a two-entry playlist makes refresh expand it into LIVE1 and
        // LIVE2, so the list grows from two rows to three.
        harness.server.serve("/" + screenClass().getSimpleName().toLowerCase() + "/station1.pls", "audio/x-scpls",
                "[playlist]\nFile1=" + ScreenHarness.LIVE1 + "\nFile2=" + ScreenHarness.LIVE2 + "\n");
        ScreenHarness.pickOptionsItem(screen, R.id.refresh);
        // Until pump runs the refresh, the refresh item shows its expanded progress view; it must
        // collapse once the refresh is done.
        assertTrue(ScreenHarness.optionsItem(screen, R.id.refresh).isActionViewExpanded());
        harness.pump();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(ScreenHarness.optionsItem(screen, R.id.refresh).isActionViewExpanded());

        // With the file gone, the refresh fails: the progress view must still collapse, and the
        // list keeps its three rows.
        harness.server.remove("/" + screenClass().getSimpleName().toLowerCase() + "/station1.pls");
        ScreenHarness.pickOptionsItem(screen, R.id.refresh);
        harness.pump();
        assertFalse(ScreenHarness.optionsItem(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        // Share in the options menu uses the current station, while the context menu uses the
        // long-pressed row; harness.shared reads the text of the ACTION_SEND that was started.
        ScreenHarness.pickOptionsItem(screen, R.id.share);
        assertEquals("Listening to Opera Classics " + ScreenHarness.LIVE1, harness.shared());
        ScreenHarness.pickContextItem(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Opera Live " + ScreenHarness.LIVE2, harness.shared());
    }

    @Test
    public void trackInfoShowsTheStationsStatisticsAndRemembersABadPage() throws Exception {
        // fetches counts requests for /7.html, so the test can tell a fresh lookup from a
        // remembered result.
        AtomicInteger fetches = new AtomicInteger();
        harness.server.serve("/7.html", "text/html", STATS.getBytes(), fetches::incrementAndGet);
        ScreenHarness.pickContextItem(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = harness.awaitDialog();
        // The dialog title ends with the song from the status page, and the statistics text
        // reports the parsed numbers.
        assertTrue(ScreenHarness.text(info, R.id.title_text).endsWith("Nessun dorma"));
        String stats = ScreenHarness.text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains("The station is online") && stats.contains("Listeners: 12 (9 unique)")
                && stats.contains("Bitrate: 128 kbps"));

        // Now /7.html serves a page that does not parse, so the title falls back to the station
        // name without a song.
        harness.server.serve("/7.html", "text/html", "<html><body>It works</body></html>".getBytes(), fetches::incrementAndGet);
        // Android prepares a managed dialog each time it shows it, Robolectric only when it makes it
        screen.removeDialog(2);
        ScreenHarness.pickContextItem(screen, 0, R.string.audio_context_menu_track_info);
        info = harness.awaitDialog();
        assertEquals("Opera Classics", ScreenHarness.text(info, R.id.title_text));
        // Still two fetches after the third opening: the bad page was remembered for this station
        // and not requested again.
        assertEquals(2, fetches.get());
        screen.removeDialog(2);
        ScreenHarness.pickContextItem(screen, 0, R.string.audio_context_menu_track_info);
        info = harness.awaitDialog();
        assertEquals("Opera Classics", ScreenHarness.text(info, R.id.title_text));
        assertEquals(2, fetches.get());
    }

    /**
     * Calls the screen's onClick with a bare view that carries only the indicator's id, so the
     * screen must be a View.OnClickListener that dispatches on the id alone.
     */
    private void tapIndicator(int id) {
        View indicator = new View(screen);
        indicator.setId(id);
        ((View.OnClickListener) screen).onClick(indicator);
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffleAndARefreshKeepsThem() {
        AudioService audio = harness.audio.get();
        // Starting from OFF, each tap on the repeat indicator moves to the next mode: ONE_TRACK,
        // then ALL_TRACKS, then back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            tapIndicator(R.id.indicator_repeat);
            assertEquals(mode, audio.getRepeatMode());
        }
        // One more tap leaves repeat at ONE_TRACK, and shuffle is turned on; both must outlast a
        // refresh, and a second shuffle tap returns it to SEQUENTIAL.
        tapIndicator(R.id.indicator_repeat);
        tapIndicator(R.id.indicator_shuffle);
        ScreenHarness.pickOptionsItem(screen, R.id.refresh);
        harness.pump();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tapIndicator(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void repeatAndShuffleSetThePlaylistTheServiceAndThePreferences() {
        // Each menu choice must reach AudioService and be saved as its enum name under REPEAT_MODE
        // or PLAYLIST_MODE in the AudioActivity preferences file.
        ScreenHarness.pickOptionsItem(screen, R.id.repeat_mode_all);
        ScreenHarness.pickOptionsItem(screen, R.id.shuffle_mode_on);
        AudioService audio = harness.audio.get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

}

/*
 * Tests AudioService with a three-track playlist whose URLs are registered with ShadowMediaPlayer
 * as 5000 ms tracks, so playback runs without any network. A receiver turns each state,
 * now-playing text or error broadcast into one string, which gives lists such as "Preparing",
 * "Track 2", "Playing". command sends one action with a track index and idles the main looper;
 * playToEnd advances the looper clock past the length of a track so its completion fires. The
 * Playlist passed to the service is the same object the test keeps, so the test can change its
 * repeat mode and read its current index directly.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * None of these is fetched; ShadowMediaPlayer answers for each of them.
     */
    private static final String[] URLS = { "http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3" };
    /**
     * Track length in milliseconds, used both for the fake media and by playToEnd.
     */
    private static final int DURATION = 5000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private Playlist playlist;

    @Before
    public void startService() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The state extra wins, then the now-playing text; a broadcast carrying neither is
                // recorded as "ERROR".
                events.add(intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT) ? intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
                        : "ERROR");
            }
        }, filter);
        playlist = new Playlist();
        for (int i = 0; i < URLS.length; i++) {
            // Duration 5000 ms and a preparation delay of 0, so preparing finishes on the next
            // looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[i]), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            // Titles "Track 1" to "Track 3" are what the now-playing broadcasts report.
            playlist.items.add(new AudioItem("Track " + (i + 1), URLS[i], "", AudioItem.Source.URL));
        }
        controller = Robolectric.buildService(AudioService.class).create();
        // The service gets this very object, so later changes to playlist are seen by the service.
        controller.get().setPlaylist(playlist);
    }

    private List<String> command(String action, int index) {
        events.clear();
        // Tests pass -1 when the action is meant for the current track rather than a chosen one.
        controller.withIntent(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index)).startCommand(0, 1);
        // Idling runs the zero-delay prepare and delivers the broadcasts it causes before the list
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private List<String> playToEnd() {
        events.clear();
        // Moves the clock 5100 ms, 100 ms past a 5000 ms track, so its completion callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        return events;
    }

    @Test
    public void playPauseResumeAndStop() {
        // Index 1 is the second track, so its title is "Track 2".
        assertEquals(List.of("Preparing", "Track 2", "Playing"), command(AudioService.ACTION_PLAY, 1));
        AudioService service = controller.get();
        assertTrue(service.isPlaying());
        assertEquals(URLS[1], service.getCurrentItem().url);
        assertEquals(List.of("Paused"), command(AudioService.ACTION_PAUSE, -1));
        assertEquals(List.of("Playing"), command(AudioService.ACTION_PLAY, -1));
        assertEquals(List.of("Stopped"), command(AudioService.ACTION_STOP, -1));
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        command(AudioService.ACTION_PLAY, 2);
        // The last track: without repeat NEXT stays, and its end stops playback
        assertEquals(List.of(), command(AudioService.ACTION_NEXT, -1));
        assertEquals(List.of("Stopped"), playToEnd());

        command(AudioService.ACTION_PLAY, 2);
        // Set on the shared playlist, so the service sees it without a call.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: NEXT from the last track goes to Track 1, and PREVIOUS from
        // Track 1 back to Track 3.
        assertEquals(List.of("Preparing", "Track 1", "Playing"), command(AudioService.ACTION_NEXT, -1));
        assertEquals(List.of("Preparing", "Track 3", "Playing"), command(AudioService.ACTION_PREVIOUS, -1));
        // When Track 3 ends, the wrap starts Track 1 again.
        assertEquals(List.of("Preparing", "Track 1", "Playing"), playToEnd());

        controller.get().setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays Track 1 when it ends, yet NEXT below still moves on to Track 2.
        assertEquals(List.of("Preparing", "Track 1", "Playing"), playToEnd());
        assertEquals(List.of("Preparing", "Track 2", "Playing"), command(AudioService.ACTION_NEXT, -1));

        // Stopped, NEXT only makes the next track current, and says so
        command(AudioService.ACTION_STOP, -1);
        // Stopped on index 1, NEXT makes index 2 current and only repeats the Stopped state.
        assertEquals(List.of("Stopped"), command(AudioService.ACTION_NEXT, -1));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayForAPlaylistItHasNotWaitsForItsManagerToLoadIt() throws Exception {
        // A copy of the test playlist with its own id, written to pending.json for the manager to
        // load.
        Playlist saved = new Playlist();
        saved.id = "saved/playlist";
        saved.items.addAll(playlist.items);
        new Playlist.PlaylistLoader(saved).write(context, "pending.json");
        Intent load = Radio68037_PlaylistManager.createLoadIntent(context, "pending.json");
        // The PLAY names a playlist id the service does not have, along with a PendingIntent that
        // asks the manager to load it.
        Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, 0));
        events.clear();
        controller.withIntent(play).startCommand(0, 1);
        // Nothing is broadcast yet: the play waits until the playlist arrives.
        assertEquals(List.of(), events);

        // The PendingIntent started the manager; it is run here synchronously, as Android would
        // run it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Radio68037_PlaylistManager.ACTION_LOAD, started.getAction());
        Robolectric.buildIntentService(Radio68037_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the playlist is loaded, the waiting play goes ahead with track index 1.
        assertEquals(List.of("Preparing", "Track 2", "Playing"), events);
        assertEquals(saved.id, controller.get().getPlaylist().id);

        // With no track index it plays the loaded playlist's first track
        saved.id = "saved/other";
        new Playlist.PlaylistLoader(saved).write(context, "pending.json");
        play.removeExtra(AudioService.EXTRA_TRACK_INDEX);
        events.clear();
        controller.withIntent(play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)).startCommand(0, 1);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Radio68037_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Preparing", "Track 1", "Playing"), events);
    }

    @Test
    public void aSourceThatFailsGivesAnError() {
        // setDataSource for the first URL now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        // The service still announces preparing and the title, then stops and broadcasts the
        // error.
        assertEquals(List.of("Preparing", "Track 1", "Stopped", "ERROR"), command(AudioService.ACTION_PLAY, 0));
    }
}

/*
 * Robolectric tests that drive the Audio536906 screen through a ScreenHarness and check both its
 * views and the AudioService bound to it. They cover playback and seeking, previous and next, the
 * repeat and shuffle indicators with their stored preferences, the blinking paused time, the
 * track-info dialog, setting a ringtone and sharing. Every media source is made to last DURATION,
 * so track ends and time labels are reached by moving the main looper's clock forward. Each user
 * action is followed by harness.pump() before any state is read.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio536906Test {
    /**
     * Five seconds in milliseconds; the time labels show it as "0:05".
     */
    private static final int DURATION = 5000;
    /**
     * The track on row 2, which plays from a URL. Its share text and its registered tags are keyed
     * on this exact string.
     */
    private static final String URL_TRACK = "http://localhost:47068/audio536906/track3.wav";

    private ScreenHarness harness;
    private ActivityController<Audio536906> controller;
    private Audio536906 screen;

    @Before
    public void open() throws Exception {
        // Every track lasts five seconds; an asset is known by its place in the app's package
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Only the offset is kept, so the track-info test must build its asset DataSource from the
        // same descriptor offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        harness = new ScreenHarness("Audio536906");
        controller = harness.launch(Audio536906.class);
        screen = controller.get();
    }

    @After
    public void close() {
        harness.close();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.pump();
    }

    private void tap(int position) {
        ScreenHarness.row(screen, position).performClick();
        harness.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return harness.audio.get();
    }

    /**
     * Reads the screen's stored settings file; it returns null when the key was never written.
     */
    private String preference(String key) {
        return screen.getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void aTappedTrackPlaysWithItsTimesAndTheSeekBarSeeks() {
        // The list has four rows, and row 1 is the asset track2.wav.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        tap(1);
        assertTrue(audio().isPlaying());
        assertEquals("track2.wav", audio().getCurrentItem().url);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        // After 2100 ms of playback the current time shows as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        // A user-made progress change to 4000 seeks the service and not just the bar: the label
        // reads 0:04 and the service position is at least 4000. If that check fails, the message
        // carries the actual position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:04", text(R.id.time_current));
        assertTrue(String.valueOf(audio().getPosition()), audio().getPosition() >= 4000);
    }

    @Test
    public void previousNextAndTheIndicatorsMoveThroughTheList() {
        tap(0);
        click(R.id.next);
        assertEquals("track2.wav", audio().getCurrentItem().url);
        click(R.id.prev);
        assertEquals("track1.wav", audio().getCurrentItem().url);

        // The repeat indicator goes OFF, ONE_TRACK, ALL_TRACKS; the end of a track follows it
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        // Running past the five-second end with ONE_TRACK restarts track1 and keeps it playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        harness.pump();
        assertEquals("track1.wav", audio().getCurrentItem().url);
        assertTrue(audio().isPlaying());
        // A second click sets ALL_TRACKS, so the end of track1 now moves on to track2.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        harness.pump();
        assertEquals("track2.wav", audio().getCurrentItem().url);

        // Shuffle is both stored as a preference and set on the service.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

        // Stopped, next only moves the current track
        ScreenHarness.pickOptionsItem(screen, R.id.stop);
        harness.pump();
        assertTrue(audio().isStopped());
        // Shuffle is clicked again before next, and next is expected to land on the following
        // index, current + 1.
        click(R.id.indicator_shuffle);
        int current = audio().getPlaylist().getCurrentIndex();
        click(R.id.next);
        assertTrue(audio().isStopped());
        assertEquals(current + 1, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void playAfterPauseResumesWhereTheTrackPaused() {
        tap(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Pausing at about 2.1 s and then playing must not restart the track: the position stays
        // at 2000 ms or beyond, and the label still reads 0:02.
        click(R.id.pause);
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(String.valueOf(audio().getPosition()), audio().getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        tap(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While the screen is paused and stopped, each of three half-second steps must find the
        // paused time visible.
        controller.pause().stop();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // Once the screen is shown again, at least one of three half-second samples must catch the
        // time hidden.
        controller.restart().resume();
        harness.pump();
        boolean blinked = false;
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(blinked);
    }

    /**
     * A row counts as marked when its icon view is visible.
     */
    private boolean marked(int position) {
        return ScreenHarness.row(screen, position).findViewById(android.R.id.icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void nextAndPreviousWhileStoppedMoveTheListsMarker() {
        tap(0);
        ScreenHarness.pickOptionsItem(screen, R.id.stop);
        harness.pump();
        // While playback is stopped, next moves the marker from row 0 to row 1, and prev moves it
        // back.
        click(R.id.next);
        assertTrue(marked(1));
        assertTrue(!marked(0));
        click(R.id.prev);
        assertTrue(marked(0));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndAUrl() throws Exception {
        // The asset source is built from the asset's descriptor, start offset and length, so it
        // passes through the transform set in open().
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio536906/playlist_0/track1.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Verdi");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Aida");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1871");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL_TRACK), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Puccini");

        // Row 0 has no title tag registered, yet its title is checked; artist, album and year are
        // checked against the tags.
        ScreenHarness.pickContextItem(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = harness.awaitDialog();
        assertEquals("Overture", ScreenHarness.text(info, R.id.title_text));
        assertEquals("Verdi", ScreenHarness.text(info, R.id.artist_text));
        assertEquals("Aida", ScreenHarness.text(info, R.id.album_text));
        assertEquals("1871", ScreenHarness.text(info, R.id.year_text));

        // Removing the managed dialog lets the next lookup build a new one for row 2, whose tags
        // are keyed on URL_TRACK.
        screen.removeDialog(Audio536906.DIALOG_TRACK_INFO);
        ScreenHarness.pickContextItem(screen, 2, R.string.audio_context_menu_track_info);
        info = harness.awaitDialog();
        assertEquals("Puccini", ScreenHarness.text(info, R.id.artist_text));
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op mode, which Settings.System.canWrite reports.
     */
    private void writeSettings(int mode) {
        ((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceTheAppMayWriteSettings() {
        List<String> answers = new ArrayList<>();
        // Records each RINGTONE_SET broadcast, so the test can check that the service answered
        // exactly once.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET));

        // While settings writes are refused, the ringtone item only shows a dialog and starts
        // nothing else.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(!Settings.System.canWrite(screen));
        ScreenHarness.pickContextItem(screen, 0, R.string.audio_context_menu_ringtone);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(harness.otherStarted.isEmpty());

        // With writes allowed, storage mounted and the storage permission granted, the alarm-sound
        // item on row 1 starts SetRingtoneService with the track, its asset folder and TYPE_ALARM.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenHarness.pickContextItem(screen, 1, R.string.audio_context_menu_alarm_sound);
        Intent started = shadowOf(harness.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("track2.wav", ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);
        assertEquals("Audio536906/playlist_0", started.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        // Pumping lets the started service run, and exactly one success broadcast must arrive.
        harness.pump();
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), answers);

        // Row 3 is a live stream, which is refused with a toast that names the ringtone.
        ScreenHarness.pickContextItem(screen, 3, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAndPausesAndStops() {
        tap(2);
        ScreenHarness.pickOptionsItem(screen, R.id.share);
        // Sharing the playing URL track from the options menu puts its URL after the title.
        assertEquals("Listening to Finale " + URL_TRACK, harness.shared());
        // Sharing row 0, an asset, from the context menu gives the title alone.
        ScreenHarness.pickContextItem(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Overture", harness.shared());
        click(R.id.pause);
        assertTrue(audio().isPaused());
        ScreenHarness.pickOptionsItem(screen, R.id.stop);
        harness.pump();
        assertTrue(audio().isStopped());
    }
}

/*
 * Runs a MediaPlayer over one Playlist and reports each change to the screens through local
 * broadcasts. Screens send PLAY, PAUSE, STOP, NEXT and PREVIOUS intents to onStartCommand, or call
 * the public getters and setters on a bound instance. A play moves the state from Stopped to
 * Preparing, then to Playing once the player is prepared, and back to Stopped on completion with
 * no next track, on error or on stop. setState mirrors every state into the playlist, the
 * foreground notification and a STATE_CHANGED broadcast. When PLAY names a playlist the service
 * lacks, it fires the given load intent and waits for onPlaylistLoaded, reached through the static
 * instance.
 */
package quavonix.opera.radio.ws;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays a {@link Playlist} with MediaPlayer: the screens bind to it with ACTION_START and start it
 * with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Its name() is what STATE_CHANGED carries in EXTRA_STATE, so renaming a constant changes the
     * text receivers compare against.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action, broadcast and extra strings are matched by exact text on both ends, so a change here
     * must be made wherever intents are built or received.
     */
    public static final String ACTION_START = "quavonix.opera.radio.ws.audio.action.START";
    public static final String ACTION_PLAY = "quavonix.opera.radio.ws.audio.action.PLAY";
    public static final String ACTION_PAUSE = "quavonix.opera.radio.ws.audio.action.PAUSE";
    public static final String ACTION_STOP = "quavonix.opera.radio.ws.audio.action.STOP";
    public static final String ACTION_NEXT = "quavonix.opera.radio.ws.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "quavonix.opera.radio.ws.audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = "quavonix.opera.radio.ws.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "quavonix.opera.radio.ws.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "quavonix.opera.radio.ws.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "quavonix.opera.radio.ws.broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = "quavonix.opera.radio.ws.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "quavonix.opera.radio.ws.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "quavonix.opera.radio.ws.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "quavonix.opera.radio.ws.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "quavonix.opera.radio.ws.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "quavonix.opera.radio.ws.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "quavonix.opera.radio.ws.audio";
    /**
     * A single id, so each startForeground replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Gap between POSITION_CHANGED ticks while Playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the PlaylistManagers' hooks. */
    private static AudioService instance;

    /** The kind of screen that plays: set by the screens, echoed in STATE_CHANGED. */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** Play the pending track once its playlist has been loaded? */
    private boolean autoStart;
    /**
     * Id of a playlist a PLAY asked for that has not arrived yet; null when none is awaited.
     */
    private String pendingPlaylistId;
    /**
     * Track to start once that playlist arrives; -1 means the playlist's current index, clamped to
     * 0.
     */
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the ticks that were posted.
     */
    private final Runnable positionUpdater = this::updatePosition;

    /** A PlaylistManager loaded a playlist: play it if a PLAY waits for it. */
    static void onPlaylistLoaded(Playlist loaded) {
        // Reads the static field once, so the checks and calls below all use the same service even
        // if onDestroy clears it meanwhile.
        AudioService service = instance;
        // Only the awaited playlist is taken; a load with any other id, or with no id, is ignored.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.playlist = loaded;
            service.pendingPlaylistId = null;
            if (service.autoStart) {
                // A pending index wins; otherwise the current index, with a negative one clamped
                // to 0. Example: pending -1 and current -1 give play(0). With autoStart false the
                // playlist is stored but nothing plays.
                service.play(service.pendingTrackIndex >= 0 ? service.pendingTrackIndex : Math.max(loaded.getCurrentIndex(), 0));
            }
        }
    }

    /** A PlaylistManager expanded a playlist: a stopped service lets go of its old copy. */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        // Only a stopped service lets go, so a playing or paused track keeps its playlist; the
        // next PLAY with that id then takes onPlay's pending path and reloads it.
        if (service != null && service.state == PlaybackState.Stopped && expanded != null && expanded.matches(service.playlist)) {
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command is handled, so the static hooks can reach this service.
        instance = this;
        // Position ticks and error toasts run on the main thread through this handler.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls straight through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS act only when the playlist reports that it moved; moveTo then
            // decides whether to play.
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            moveTo(playlist.getCurrentIndex());
        }
        // Not sticky: if the system kills the service, it is not recreated until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // -1 when absent, which later means the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Keeps the previous player type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a different playlist, or any playlist while none is held, takes the
        // pending path.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist isn't here: have its manager load it, and play when it comes
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            // Without a load intent nothing is sent, and the PLAY waits until some other load of
            // that id reaches onPlaylistLoaded.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent is reported to the screens and shown as a toast.
                    reportError(e.getMessage());
                }
            }
        } else if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist != null) {
            // Otherwise a fresh start: the given index, or the current one with a negative value
            // clamped to 0; with no playlist the PLAY is dropped.
            play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    /** Plays a track of the playlist from its start. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A missing playlist or a null item ends here with the state unchanged.
        if (item == null) {
            return;
        }
        // Releases any earlier player first, which also cancels the position ticks, so two players
        // never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Falls back to the URL when the title is null or empty; this text titles the notification
        // and the NOW_PLAYING broadcast.
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.url;
        // Preparing is broadcast before TRACK_CHANGED, so screens already know the new state when
        // they mark the track.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder; for example, folder "music" and
                // url "a.mp3" open "music/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.url);
                // Offset and length are passed because an asset descriptor points into a region of
                // the package file, not a file of its own.
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared starts playback later and moves Preparing to Playing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            reportError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    /** Moves to a track: plays it when the service plays, else only makes it current. */
    private void moveTo(int index) {
        // Preparing counts as playing, so skipping during a load starts the new track at once.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            play(index);
        } else {
            // Stopped again, so that the screens mark the new current track
            releasePlayer();
            // setState broadcasts even when the service was already Stopped.
            setState(PlaybackState.Stopped);
            send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
    }

    private void pause() {
        // Ignored unless Playing; a PAUSE during Preparing is dropped, and the track still starts
        // when prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Releases even when already stopped, but broadcasts only a real change, so repeated STOPs
        // send one STATE_CHANGED.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        // Cancels pending ticks first, so no tick fires for a player that is gone.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // Playing brings the service to the foreground and starts the position ticks.
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides whether an automatic advance has a next track; without one the
        // service stops and leaves the foreground.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Names the track that failed, or uses an empty string if none was set.
        reportError(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
        return true;
    }

    private void reportError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        // Posted to the main handler, so the toast is made on the main thread whichever thread
        // reported the error.
        handler.post(new ShowMessage(this, message));
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setState(PlaybackState newState) {
        // state is assigned only here; the playlist copy lets code holding the playlist read the
        // state from it.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing promotes the service to the foreground; Paused and Preparing keep whatever
            // foreground status there was, and only Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Starts the POSITION_CHANGED loop.
            updatePosition();
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        // Echoes playerType so receivers can filter by it.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void updatePosition() {
        // The loop stops itself: once the state leaves Playing, the next tick sends nothing and
        // posts no further tick.
        if (state == PlaybackState.Playing) {
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            // Removing before posting keeps only one tick queued when both setState(Playing) and a
            // running tick call this.
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
    }

    private android.app.Notification buildNotification() {
        // Channels exist from Android O on; creating a channel that already exists does not add a
        // second one, so this can run on every Playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Ongoing, so the user cannot swipe the notification away while the service is in the
        // foreground.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers inside this app's process.
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Clears the static field only if it still points here, so a newer service's registration
        // is not wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Is there a track playing, being prepared or paused? */
    public boolean hasTrack() {
        // Preparing and Paused both count as having a track.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isStream();
    }

    /** Is a track prepared in the player, playing or paused? */
    private boolean isLoaded() {
        // Preparing is excluded, so position and duration are never asked of a player that is not
        // yet prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The playback position in milliseconds, or -1 when nothing is loaded. */
    public int getPosition() {
        // For example, this returns -1 while Preparing or Stopped.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The track's duration in milliseconds, or -1 when nothing is loaded. */
    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
            // The new position is broadcast at once rather than waiting for the next tick.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF is reported when there is no playlist, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.playOrder : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoStart(boolean autoStart) {
        // Read only by onPlaylistLoaded; onPlay sets it to true itself on the pending path.
        this.autoStart = autoStart;
    }

    /** Shows an error message on the main thread. */
    static final class ShowMessage implements Runnable {
        final AudioService service;
        final String message;

        ShowMessage(AudioService audioService, String message) {
            this.service = audioService;
            this.message = message;
        }

        @Override
        public final void run() {
            // Runs on the handler's thread, the main thread.
            this.service.showMessage(this.message);
        }
    }
}

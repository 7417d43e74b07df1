/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and under the key STATUS in a private preferences file, so the static helpers can
 * read progress from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND and SAVE then use as input, so a LOAD or setSharedPlaylist call
 * must come first. CANCEL is handled in onStartCommand on the main thread before queuing, so it
 * can reach the loader or expander of the job already running.
 */
package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.opera.radio.ws.Playlist.PlaylistExpander;
import quavonix.opera.radio.ws.Playlist.PlaylistLoader;

public class Radio68047_PlaylistManager
  extends IntentService
{
  public static final String ACTION_CANCEL = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.SAVE";
  public static final String BROADCAST_ERROR = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Extra keys use a different prefix from the action and broadcast names, without the Radio68047
   * segment, so senders must use these constants rather than build keys from getActionPrefix.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "quavonix.opera.radio.ws.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Assigned in onCreate, which IntentService runs before any intent is handled, so every
   * broadcast helper depends on that order.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private volatile PlaylistExpander expander;
  private volatile PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives this service instance, which stops itself once its queue
   * drains; LOAD and EXPAND replace it before broadcasting so receivers calling getSharedPlaylist
   * see the new value.
   */
  private static Playlist sharedPlaylist = null;

  /**
   * Receivers must allow for missing FILENAME and PLAYLIST_ID extras, because each is added only
   * when non-null; STATUS always carries the current status name.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or the loader reports cancellation
   * or failure, and the caller tells these apart by the status left behind. Example: with
   * maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, status
   * becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The new loader goes into the field before reading so that a CANCEL arriving mid-read can
    // mark it as cancelled.
    loader = new PlaylistLoader();
    PlaylistLoader currentLoader = loader;
    Playlist result = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before the read, so time spent reading does not add to the playlist's
        // age.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        // On a cancelled or failed read no status is set here, so it stays LOADING as set by
        // onHandleIntent.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // A negative age means a timestamp in the future, which is also treated as stale when a
          // maximum age applies.
          long age = now - loader.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return result;
          }
          result = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(result);
        }
        return result;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // FileNotFoundException is caught before IOException because it is a subclass, which keeps
      // NOT_FOUND distinct from ERROR_LOADING.
      setStatus(failureStatus);
    }
    return result;
  }

  /**
   * Mode 0 is MODE_PRIVATE; commit writes synchronously, so a readStatus call made right after
   * sees the new value.
   */
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("quavonix.opera.radio.ws.Radio68047.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  /**
   * Reads the persisted value rather than the instance field, so it works when no service instance
   * exists; a stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("quavonix.opera.radio.ws.Radio68047.PlaylistManager", 0);

    if (preferences != null && preferences.contains("STATUS") ) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
    }
    return PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix()
  {
    return "quavonix.opera.radio.ws.Radio68047.PlaylistManager.";
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * The three checks below use the last persisted status, which survives the service stopping.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
      PlaylistStatus playlistStatus = readStatus(wrapper);

    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
      PlaylistStatus playlistStatus = readStatus(wrapper);

    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  public Radio68047_PlaylistManager()
  {
    super("Radio68047_PlaylistManager");
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast. Otherwise the playlist is written through a new PlaylistLoader that replaces the
   * loader field, and an IOException falls through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader is marked cancelled only when status is not SAVING, so this path leaves a save in
   * progress alone; a running or pending expander is always cancelled.
   */
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isReading()) || (loader.isWriting()))) {
        loader.state = PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPending()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time, dispatching on the action string; a
   * CANCEL intent reaching this point does nothing because onStartCommand already acted on it.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {

      if (intent != null) {

          String action = intent.getAction();
          if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.LOAD".equals(action))
          {
              setStatus(PlaylistStatus.LOADING);
              String filenameLoad = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME");
              // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
              // passes 0, which turns the age check off.
              long maxAgeMillis = intent.getLongExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
              Playlist playlist;
              if ((filenameLoad == null) || ("".equals(filenameLoad))) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filenameLoad, null);
              } else {
                  playlist = loadPlaylist(filenameLoad, maxAgeMillis);
                  // Cancellation is checked after the load from any of three flags, and it
                  // overrides a playlist that loaded successfully.
                  if ((this.cancelled) || ((loader != null) && (loader.isCancelled())) || ((this.expander != null) &&  (this.expander.isCancelled()))) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filenameLoad, null);
                  } else {
                      if (playlist != null) {
                          if (playlist != null) {
                              Intent loadedIntent = new Intent();
                              loadedIntent.setAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_LOADED");
                              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              sharedPlaylist = playlist;
                              loadedIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", filenameLoad);
                              loadedIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                              this.broadcaster.sendBroadcast(loadedIntent);
                          }
                      } else {
                          // STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                          // the loader reported failure without throwing.
                          Intent notLoadedIntent = new Intent();
                          notLoadedIntent.setAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          notLoadedIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
                          notLoadedIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", filenameLoad);
                          this.broadcaster.sendBroadcast(notLoadedIntent);
                      }
                  }
              }

          } else if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.EXPAND".equals(action)) {
              // Uses the shared playlist as a template and builds an expanded playlist from four
              // string arrays named by resource ids in the extras.
              setStatus(PlaylistStatus.EXPANDING);
              Playlist original = sharedPlaylist;
              if (original != null) {
                  String playlistId = original.id;
                  boolean saveAfterExpanding = false;
                  // Each resource id must be supplied: the default 0 is not a valid resource, so
                  // getStringArray would throw Resources.NotFoundException.
                  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  String filenameSave = intent.getStringExtra(EXTRA_FILENAME);
                  // The expanded playlist is saved only when the flag is true and a non-empty
                  // filename is given.
                  if ((filenameSave != null) && (!"".equals(filenameSave)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                      saveAfterExpanding = true;
                  }
                  Playlist expandedPlaylist;
                  // A cancel that arrived before this job started ends it without expanding.
                  if (this.cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, original.id);
                      expandedPlaylist = null;
                      return;
                  } else if (original != null) {
                      Resources resources = getResources();
                      if (resources != null)
                      {
                          // Published to the field before expanding so onStartCommand and
                          // onDestroy can cancel it; the template's metadata is copied across
                          // first.
                          this.expander = new PlaylistExpander(original.id, original.title);
                          if (this.expander != null)
                          {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              this.expander.description = original.description;
                              this.expander.category = original.category;
                              this.expander.source = original.source;
                              this.expander.options = original.options;
                              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                          } else {
                              expandedPlaylist = null;
                          }
                      } else {
                          expandedPlaylist = null;
                      }
                  } else {
                      expandedPlaylist = null;
                  }
                  // A cancel that arrives during expansion wins even if build returned a playlist.
                  if ((this.expander != null) && (this.expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                      return;
                  }
                  if (expandedPlaylist != null) {
                      // Order: status EXPANDED, AudioService notified, shared playlist replaced,
                      // broadcast sent, and only then the optional save, which writes the expanded
                      // playlist.
                      setStatus(PlaylistStatus.EXPANDED);
                      AudioService.onPlaylistExpanded(expandedPlaylist);
                      if (expandedPlaylist != null) {
                          Intent expandedIntent = new Intent();
                          expandedIntent.setAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          sharedPlaylist = expandedPlaylist;
                          expandedIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                          this.broadcaster.sendBroadcast(expandedIntent);
                      }
                      if (saveAfterExpanding) {
                          savePlaylist(expandedPlaylist, filenameSave);
                      }
                  } else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  }
              }
              else {
                  // With no shared playlist there is nothing to expand, so the error carries
                  // neither filename nor id.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }
          } else if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.SAVE".equals(action)) {
            // Uses whatever sharedPlaylist holds; a null playlist ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String filenameSave = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME");
            savePlaylist(sharedPlaylist, filenameSave);
          } else {
            "quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.CANCEL".equals(action);
          }
      }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, which is what lets CANCEL
   * interrupt the job already running; the CANCEL intent is still passed on to the queue
   * afterwards.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null && "quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
          this.cancelled = true;
          if (this.loader != null) {
              this.loader.state = PlaylistLoader.LoadState.CANCELLED;
          }
          if (this.expander != null) {
              this.expander.cancel();
          }
          stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);

  }

  /**
   * A maximum age of 0 makes loadPlaylist accept a playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.LOAD", null, context, Radio68047_PlaylistManager.class);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
}

/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and rejects it if it is older than a maximum age. EXPAND rebuilds the loaded
 * playlist with tracks from four string-array resources and can save the result, and SAVE writes
 * the current playlist to a file. The last loaded or expanded playlist is kept in a static field
 * shared with the rest of the app. Each step's status is written to private SharedPreferences so
 * static helpers can query it without a service instance, and results go out as local broadcasts.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the running loader and
 * builder.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background so that
 * the GUI remains responsive.
 */
public class Audio438135_PlaylistManager extends IntentService {
  private static final String PACKAGE = "com.lorlero.suara.srigala.ringthone";
  private static final String TAG = "Audio438135.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Actions and broadcasts share this prefix; getActionPrefix returns it with a trailing dot for
   * receivers that match on it.
   */
  final static String ACTION_PREFIX = PACKAGE + "."  + TAG;
  final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
  final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
  final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
  final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
  
  final static String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
  final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

  /**
   * Extras use a different prefix from actions (PACKAGE plus ".PlaylistManager"), so extra keys do
   * not start with ACTION_PREFIX.
   */
  private final static String EXTRA_PREFIX = PACKAGE + ".PlaylistManager";
  final static String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
  final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
  final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  /** Used when starting the service in order to load a saved playlist. */
  final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  /** When set while expanding, the expanded playlist is also saved
   * to the file given by EXTRA_FILENAME. */
  final static String EXTRA_SAVE_FILENAME = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so it outlives single intents and service instances; a successful LOAD sets it, a
   * successful EXPAND replaces it, and EXPAND, SAVE and getLoadedPlaylist read it.
   */
  private static Playlist loadedPlaylist;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(   
        ACTION_LOAD, 
        null, // no URI 
        context, 
        Audio438135_PlaylistManager.class); 

    // Extras 
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load the
    // file however old it is; intents without this extra get a 24-hour limit in onHandleIntent
    // instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
   * cancelled while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * In-memory status for this instance; setStatus also persists it so getStatus and the is*
   * helpers see it from any component.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and not cleared in this class, so every LOAD or EXPAND this
   * instance handles afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;

  public Audio438135_PlaylistManager() {
    super("Audio438135_PlaylistManager");
  }

  /**
   * Returns null when loading failed, was cancelled, found no file or found a stale file; the
   * reason is left in status, except on cancellation, where status stays LOADING for the caller to
   * handle.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      PlaylistStatus foundStatus = null;
      try {
        // The age is measured from the moment just before load() is called.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }      
        long ageMillis = now - loader.lastModified;
        // Example: with the 24-hour default of 86,400,000 ms and a file last modified 25 hours
        // (90,000,000 ms) ago, the age exceeds the limit and the result is STALE; a negative age,
        // from a timestamp in the future, is also stale.
        if (maxAgeMillis > 0
            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // The playlist content is read only after the age check passes; AudioService is told
        // before the caller broadcasts PLAYLIST_LOADED.
        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        // A missing file maps to NOT_FOUND without a stack trace; other I/O errors become
        // ERROR_LOADING.
        foundStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        foundStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (foundStatus != null) {
        setStatus(foundStatus);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by putStatus from the same preferences file and returns UNKNOWN
   * when nothing has been stored yet, so callers can check progress without the service instance.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(
        PACKAGE + "." + TAG, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sp.getString(
          PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Returns action prefix for broadcasts.
   * @return The action prefix, followed by ".".
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + ".";
  }
  
  static void setLoadedPlaylist(Playlist loaded) {
    loadedPlaylist = loaded;
  }

  /**
   * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast before
   * any file is touched.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlistToSave);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * broadcastError and the not-loaded broadcast copy status.name(), so status must be set before
   * they are sent.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(PREF_STATUS, newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED); 
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences sp = getSharedPreferences(PACKAGE + "." + TAG, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null) {
        edit.putString(key, newStatus.name());
        // commit() writes synchronously on this thread rather than in the background.
        edit.commit();
      }
    }
  }

  /**
   * Either argument may be null and is then left out of the intent; the status extra always
   * carries the current status name.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR); 
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // Broadcasts the Intent to receivers in this app. 
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING 
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Retrieves a broadcast manager for sending/receiving broadcasts within this app.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A reading or writing loader is marked cancelled unless the status is SAVING, so saves run to
   * completion; a running or pending builder is always cancelled.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING 
        && loader != null && (loader.isReading() || loader.isWriting())) {
      // Ignore cancellation requests when saving.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after an
   * EXPAND sees the expanded playlist.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, the limit is 24 hours, that is 86,400,000 ms.
      final long maxAgeMillis = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000));
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Checked after loading because CANCEL can arrive from the main thread at any point during
      // loadPlaylist; a cancelled load overrides whatever status loadPlaylist set and reports
      // CANCELLED_LOADING.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }      
      if (loadedPlaylist != null) {
        onPlaylistLoaded(loadedPlaylist, filename);
      } else {
        // A null result without cancellation means NOT_FOUND, STALE or ERROR_LOADING, carried in
        // EXTRA_STATUS so receivers can tell them apart.
        Intent loadedIntent = new Intent();        
        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist left in the static field by an earlier LOAD or EXPAND; without
        // one it fails at once.
        if (loadedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String rawPlaylistId = loadedPlaylist.id;
        // Each resource id must name a string-array resource; the four arrays are passed together
        // to addTracks.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename still passes this check; savePlaylist then rejects it with ERROR_SAVING
        // after the expansion has been broadcast.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_FILENAME, false);
        }
        Playlist expandedPlaylist = null;
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.id);
          return;
        } else if (loadedPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, 
                loadedPlaylist.title);
            if (expander != null) {
              String[] urls = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copy meta data
              expander.url = loadedPlaylist.url;
              expander.description = loadedPlaylist.description;
              expander.author = loadedPlaylist.author;
              expander.version = loadedPlaylist.version;
              expander.ownerClassName = loadedPlaylist.ownerClassName;
              expandedPlaylist = expander
                  .addTracks(urls, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        // A builder cancelled during build ends as CANCELLED_EXPANDING even if build returned a
        // playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, rawPlaylistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          onPlaylistExpanded(expandedPlaylist);
          // Saving happens after the EXPANDED broadcast, so receivers learn of the expansion
          // before the PLAYLIST_SAVED or error broadcast.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, rawPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds, which is the expanded playlist if an EXPAND has
        // succeeded since the last LOAD.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is async. It is done in onStartCommand().
    }
  }

   private void onPlaylistLoaded(Playlist loadedPlaylist, String filename) {
    if (loadedPlaylist != null) {
      Intent loadedIntent = new Intent();        
      loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static field is set before broadcasting so receivers calling getLoadedPlaylist see the
      // new playlist.
      this.loadedPlaylist = loadedPlaylist;
      loadedIntent.putExtra(EXTRA_FILENAME, filename);
      loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
      // Broadcasts the Intent to receivers in this app. 
      broadcastManager.sendBroadcast(loadedIntent);
    }
  }
  
  private void onPlaylistExpanded(Playlist expandedPlaylist) {
    // Replace the results of loading.
    if (expandedPlaylist != null) {
      Intent expandedIntent = new Intent();
      expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = expandedPlaylist;
      expandedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
      // Broadcasts the Intent to receivers in this app. 
      broadcastManager.sendBroadcast(expandedIntent);
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
   * intent is still being handled; the CANCEL intent is still passed to super and later reaches
   * onHandleIntent, which does nothing with it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // New thread launches to handle this Intent.
    if (intent != null 
        && Audio438135_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      // Stop loading and interrupt expanding;
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
}

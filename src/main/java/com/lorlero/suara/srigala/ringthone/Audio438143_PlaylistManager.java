/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus in the
 * volatile field and in a private SharedPreferences file, so other components can query it through
 * the static helpers. Loading reads a file through PlaylistLoader and rejects it as stale when it
 * is older than a maximum age. Expanding copies the static current playlist into a
 * PlaylistBuilder, adds tracks from four string-array resources and can then save the result.
 * Cancel requests are acted on in onStartCommand on the main thread, so they can flag work already
 * running in onHandleIntent.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlero.suara.srigala.ringthone.Playlist.PlaylistBuilder;
import com.lorlero.suara.srigala.ringthone.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438143_PlaylistManager extends IntentService {

    /**
     * Base for the SharedPreferences file name and for every action and broadcast name below.
     */
    private static final String PACKAGE_NAME = "com.lorlero.suara.srigala.ringthone.Audio438143";
    private static final String SHARED_PREFS_FILE_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    // Extras use a prefix without the "Audio438143" part.
    private static final String EXTRA_PREFIX = "com.lorlero.suara.srigala.ringthone.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The key under which the status name is persisted in SharedPreferences; broadcasts carry the
     * status under EXTRA_STATUS instead.
     */
    private static final String EXTRA_KEY_STATUS = "STATUS";

    /**
     * The maximum age used when a load intent has no EXTRA_MAX_AGE_MSECS. createLoadIntent always
     * passes 0, which turns the staleness check off.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Nothing here sets it back to false, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save, so cancel requests and onDestroy always act on the most
     * recent operation.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistBuilder expander;

    /**
     * In-memory copy of the last status passed to setStatus. Broadcast extras and onDestroy read
     * this field, not the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance in the same process. Expand and save both
     * read it, and load and expand replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio438143_PlaylistManager() {
        super(Audio438143_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, because it requires maxAgeMillis
     * > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio438143_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key has never been written. saveStatus stores enum names, which
     * valueOf maps back to constants.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(EXTRA_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(EXTRA_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so callers need no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this instance, so onCreate must run before any intent is
        // handled, as the service lifecycle ensures.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a Playlist is being saved.
        if (PlaylistStatus.SAVING != status) {
            if ((null != loader) && (loader.isReading() || loader.isWriting())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Only a builder that is still pending or running is cancelled; one that has finished is
        // left alone.
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is persisted before the file is touched, so isLoadingOrExpanding reports
            // true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent the default is one day, so a file older than 86400000 ms
            // counts as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, ONE_DAY_MILLISECS);
            // A missing or empty name fails at once. A null filename is left out of the error
            // broadcast by sendErrorBroadcast.
            if ((null == filename) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // Load the playlist file
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // && binds tighter than ||, so any one of the three conditions is enough. The check
            // can also catch a builder cancelled during an earlier expand request.
            // CANCELLED_LOADING replaces whatever status loadPlaylist set.
            if (cancelled || (null != loader) && loader.isCancelled() || (null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (null != playlist) {
                if (null != playlist) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else {
                // The status extra carries the reason loadPlaylist recorded, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Expansion needs a loaded or previously expanded playlist; without one the request
            // ends with ERROR_EXPANDING and no ids in the broadcast.
            Playlist playlist1 = getCurrentPlaylist();
            if (null != playlist1) {
                final String plId = playlist1.id;

                // The ids default to 0, but all four arrays are read below without checks, so
                // callers must supply every id.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both a non-empty filename and the extra set to
                // true.
                final boolean save = (!"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false)
                        : false);

                // This catches a cancel that arrived before the builder was created; no builder
                // exists yet to cancel.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist1.id);
                    return;
                } else if (null != playlist1) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander = new PlaylistBuilder(playlist1.id, playlist1.title);
                        if (null != expander) {
                            String[] filenames = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Copy the current playlist's details into the builder
                            expander.author = playlist1.author;
                            expander.url = playlist1.url;
                            expander.version = playlist1.version;
                            expander.description = playlist1.description;
                            expander.ownerClassName = playlist1.ownerClassName;
                            // The builder starts from the current playlist's id and title plus the
                            // copied metadata. addTracks takes the four arrays as parallel lists,
                            // and build yields a new Playlist that does not change playlist1.
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled from onStartCommand or onDestroy while building reports
                // CANCELLED_EXPANDING, and the current playlist is not replaced.
                if ((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, plId);
                    return;
                }

                if (null != playlist) {
                    // AudioService is told about the result before the broadcast is sent and
                    // before currentPlaylist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, plId);
                }
                if (null != playlist) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);

                    // The save runs on this worker thread right after the broadcast, so status
                    // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the current playlist is at this moment. If there is none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, finds no file or hits an
     * IOException. The recorded status says which of these happened, except for cancellation,
     * which leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (null != loader) {
            try {
                // Age is computed as now minus the file's lastModified.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled load leaves the status at LOADING; the caller's cancellation
                    // check then turns it into CANCELLED_LOADING.
                    return playlist;
                }
                // The file is stale when it is older than maxAgeMillis
                long age = now - loader.lastModified;
                // Example: with maxAgeMillis 86400000 and a file modified two days ago, age is
                // 172800000, so the result is STALE and null. A negative age, meaning a timestamp
                // in the future, is also stale.
                if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set only after a successful read, and AudioService hears about the
                    // playlist before onHandleIntent sends the broadcast.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written unless there is a playlist and a non-empty filename.
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // Persisting SAVING also makes onDestroy leave the loader running while the write is in
        // progress.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the load-time loader points later cancel requests at this save.
        loader = new PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(EXTRA_KEY_STATUS, status);
    }

    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(keyName, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status before the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The status extra comes from the field, so callers set the final status before calling this.
     * Filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the job that is running.
        int rc;
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super, which queues it; when it reaches
                // onHandleIntent it does nothing.
                stopSelf();
                rc = super.onStartCommand(intent, flags, startId);
            } else {
                rc = super.onStartCommand(intent, flags, startId);
            }
        } else {
            rc = super.onStartCommand(intent, flags, startId);
        }
        return rc;
    }
}

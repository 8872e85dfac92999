/*
 * Keeps an index of downloaded audio files for one named cache file and drives the services that
 * fill, save and load it. Start intents and public methods queue downloads with a downloader
 * service, note each URL in pendingUrls and count it for a foreground notification. Four local
 * broadcast receivers react to downloader, saver, loader and updater results: they update item
 * status, rebroadcast AudioCache events and count downloads down until the notification is removed
 * and a changed index saved. A static table maps cache file names to their maps, and
 * savingFilename and loadingFilename stop a repeated request for a save or load already under way.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** This service caches downloaded audio files. The cache index of each file
 *  can be saved to and loaded from storage.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Package-visible so other classes in the package can send through the same local broadcast
     * manager; it is set in onCreate and used for every outgoing AudioCache broadcast, so no
     * broadcast may be sent before onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so text and progress set on one update
     * carry over to the next until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity handed to every new AudioCacheMap built in this service, both at field
     * initialisation and in onCreate and switchToFilename.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * URLs whose download this service is tracking. The set is created on first add and set back
     * to null whenever it becomes empty, so callers test for null before using it, as isPending
     * does.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads holding the foreground notification: raised once per queued download in
     * startForegroundNotification and lowered when a tracked download finishes, is cancelled or
     * fails; at zero the service leaves the foreground state.
     */
    private int activeDownloadCount;

    /**
     * Time of the last status change or cache load; when it is later than lastSaveTime the index
     * counts as unsaved. For example, a change at 5000 ms after a save at 4000 ms makes
     * hasChangedSinceSave true.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the cache file whose map is in cache; the empty string means no file has been chosen
     * yet, which switchCache treats as a special case.
     */
    private String currentFilename = "";
    /**
     * Static, so every instance of the service in the process shares the same name-to-map table,
     * and a map registered here outlives the service that registered it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name passed to the save service currently running; saveCache skips a second request for the
     * same name and the saver receiver ignores results for any other name.
     */
    private String savingFilename;

    /**
     * A cache file to load once the running save finishes; the saver receiver starts its load on
     * any save outcome and loadFile clears it when it starts that same file.
     */
    private String pendingFilename = "";

    /**
     * Name passed to the load service currently running; loadFile will not start a second load for
     * it and the loader receiver clears it when the matching result arrives.
     */
    private String loadingFilename;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks make both steps happen at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles downloader broadcasts. An event counts as this service's when its cache file name
     * equals currentFilename or its URL is already in the current map. Completion, cancellation
     * and failure all lower activeDownloadCount only for tracked URLs, and the count is clamped to
     * 0 so a surplus event, for example for a URL first seen through DOWNLOADING, cannot make it
     * negative.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME");
            // Comparing with currentFilename rather than cache contents lets an item that the
            // current file requested, but which is not yet in the map, still be handled here.
            boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));
            if ("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.contains(fromUri))) {
                    String filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Downloads started elsewhere but belonging to this cache are also tracked
                    // from this point, so their later completion is matched by isPending.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }
            // This is a separate if rather than else-if, but since an intent has one action the
            // DOWNLOADING branch above and this chain never both run.
            if ("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH");
                        // The downloaded flag is set before the status so any status listener that
                        // reads the item already sees it as downloaded.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplayMe = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);
                        if (autoplayMe) {
                            // The autoplay PendingIntent is the one download() forwarded in the
                            // request; a cancelled intent is ignored so completion handling still
                            // goes on.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before the URL is removed from pendingUrls below, otherwise
                        // a download this service started would no longer look pending and the
                        // count would never drop.
                        boolean isPending = isCurrentFilename || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (isPending) {
                            // With two queued downloads the count is 2: the first completion
                            // leaves 1 and the notification stays; the second reaches 0, saves a
                            // changed index and removes the notification.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                    // When the download's cache file is not the current one, its result is also
                    // handed to AudioCacheUpdater with the original extras plus file name, key and
                    // path, so the entry is recorded in that other file. Its SAVED, CANCELLED and
                    // ERROR broadcasts reach AudioCacheUpdaterReceiver, which lowers the count
                    // only if the URL is still pending, so a URL already handled above is not
                    // counted twice.
                    if (!isCurrentFilename) {
                        // Record the download in the cache file it belongs to.
                        String filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                fromUri.length() > 0 && filePath != null && filePath.length() > 0) {
                            Intent serviceIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                serviceIntent.putExtras(extras);
                            }
                            serviceIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.lorlero.suara.srigala.ringthone.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lorlero.suara.srigala.ringthone.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH");
                    // Takes the last path segment for the notification text: "/music/song.mp3"
                    // gives "song.mp3"; only when there is no forward slash is a backslash tried,
                    // and a path with neither is shown as is.
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath;
                        int startFileName = filePath.lastIndexOf('/');
                        if (startFileName < 0) {
                            startFileName = filePath.lastIndexOf('\\');
                        }
                        if (startFileName >= 0) {
                            startFileName++;
                            fileName = filePath.substring(startFileName);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The byte counts are cast to int for the progress bar, so sizes past the int
                    // range show a wrong bar; a total of 0 from a missing extra gives an empty
                    // bar.
                    Notification notification = builder
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean decrement = isCurrentFilename || isPending(fromUri);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.contains(fromUri))) {
                    // The downloader's message, when present, is passed on in an error broadcast
                    // without a file extra; otherwise the generic error broadcast is sent instead.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = isCurrentFilename || isPending(fromUri);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the save service. Only a result for the name in savingFilename counts;
     * every outcome clears that name so a later save can run, and then starts any queued
     * pendingFilename load, so a load waiting on a save is started whether the save succeeded, was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filePath;
            if ("com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filePath);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFilename)) {
                    broadcastCancelled(filePath);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Trigger the pending load.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Trigger the pending load.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles results from the load service. A LOADED result flagged MERGE_AND_DELETE folds the
     * other file's map into the current one and removes that file; a plain LOADED for the current
     * file makes its registered map current. Not-found and error results for merges are quiet, and
     * for the file being loaded they raise an error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filePath;
            if ("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                if (filePath != null && filePath.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleteAfterMerge = false;
                        if (filePath != null && filePath.length() > 0 &&
                                !filePath.equals(currentFilename)) {
                            // It's in a different file, so its cache must be merged
                            // with the current one.
                            AudioCacheMap otherCacheMap = getCacheMap(filePath);
                            if (otherCacheMap != null) {
                                if (otherCacheMap != null) {
                                    otherCacheMap.removalListener = mapRemovalListener;
                                    otherCacheMap.statusListener = statusListener;
                                    // The current map's items are merged into the other file's
                                    // map, which then becomes the current map and is registered
                                    // under the current file name, so the current name ends up
                                    // owning both sets of entries.
                                    if (otherCacheMap != cache && cache != null) {
                                        otherCacheMap.mergeFrom(cache);
                                    }
                                    cache = otherCacheMap;
                                    registerCacheMap(currentFilename, cache);
                                }
                                // Delete the merged cache file.
                                File fileToDelete = getFileStreamPath(filePath);
                                final String deletePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(deletePath, getString(R.string.unable_to_delete_file, deletePath));
                                            }
                                        }
                                    });
                                    deleteTask.execute(deletePath);
                                }
                                // Marking the merged file as not found makes later loadAndMerge
                                // calls skip it, and removing it from the static table drops its
                                // old name.
                                setNotFound(AudioCacheService.this, filePath);
                                if (filePath != null && filePath.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filePath);
                                    }
                                }
                                deleteAfterMerge = true;
                            }
                        }
                        if (deleteAfterMerge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                        }
                    } else if (filePath.equals(currentFilename)) {
                        // switchToFilename runs before loadingFilename is cleared: while it still
                        // names this file, a loadFile call made inside switchToFilename is skipped
                        // by loadFile's guard instead of starting the same load again.
                        switchToFilename(filePath, true);
                        if (filePath.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filePath);
                        loadingFilename = "";
                    } else if (filePath.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFilename)) {
                    broadcastCancelled(filePath);
                    loadingFilename = "";
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is recorded so loadAndMerge will not
                    // request it again.
                    setNotFound(AudioCacheService.this, filePath);
                } else if (filePath != null && filePath.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filePath != null && filePath.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into another cache file. The
     * count is lowered only for URLs still pending, so a download already settled by
     * FileDownloaderReceiver is not counted twice; a successful save is announced as DOWNLOADED
     * either way and may fire the autoplay intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.PATH");
                    boolean autoplayMe = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);
                    if (autoplayMe) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // See if it was this service which triggered the download.
                fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records in private preferences that a cache file is missing, under a key formed as
     * "notfound_" plus the name, e.g. "notfound_radio" for "radio"; empty names are ignored.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by setNotFound; a null or empty name, or no stored entry, gives
     * false.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename, so with no file chosen yet saveCache ignores the empty name and
     * nothing is written.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename, cache);
        }
    }

    /**
     * Declared above the cache field on purpose: Java runs field initialisers in textual order, so
     * moving it below would hand the initial AudioCacheMap a null listener.
     */
    private AudioCacheMap.ItemRemovalListener mapRemovalListener =
            new AudioCacheMap.ItemRemovalListener() {
        @Override
        public final void onItemRemoved(String fromUri, String filePath, boolean success) {
            // Reports the outcome of a file removal inside the map: success as a DELETED
            // broadcast, failure as an error broadcast naming the URL.
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts with an empty map of the default size; onCreate replaces it if it is null or the
     * shared EMPTY_CACHE and attaches the status listener, which is declared after this field and
     * so is still null here.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapRemovalListener);

    /**
     * Every item status change marks the index as unsaved, broadcasts STATUS_CHANGE and is
     * forwarded to statusCallback when one is set.
     */
    private CacheManager.StatusListener statusListener =
            new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Maps a cache file name to its map in the static table, creating the table on first use; a
     * null map removes the entry instead, and a null or empty name changes nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when no table exists yet or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * The title, icon and channel are set once; setOnlyAlertOnce keeps frequent progress updates
     * from alerting again, and callers set content text and progress on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet is created only when needed and is sized for small sets of URLs; adding a URL twice
     * leaves one entry.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands callers the service object through ServiceBinder so they can call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the framework to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Must run before any broadcast or notification is made: it sets up the broadcast manager, the
     * notification manager and channel (Android 8.0 and later), the status listener and all four
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new
                    NotificationChannel(NOTIFICATION_CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with lights, vibration and badge off keeps download progress quiet,
            // and a secret lockscreen visibility hides it on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapRemovalListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-progress names here ensures no save or load is taken as under
                // way when the receivers first start listening.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED result of that save is not
     * seen by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map can stay reachable through the static table;
        // without this it would keep calling into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorlero.suara.srigala.ringthone.AudioCache.action.START")) {
            // Nothing to do besides starting the service.
        } else if (action.equals("com.lorlero.suara.srigala.ringthone.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file; if that is empty too,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // successful save; without it the index is always saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.lorlero.suara.srigala.ringthone.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.lorlero.suara.srigala.ringthone.AudioCache.action.SET_ITEM")) {
            // Ignored.
        } else if (action.equals("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.OVERWRITE", false);
            boolean autoplayMe = intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplayMe, pendingIntent);
        } else if (action.equals("com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    // Loading is asynchronous.
    public final void loadAndMerge(String filePath) {
        // The path must not be null. Files marked not found and the current file are skipped;
        // otherwise the loader is asked to load the file with MERGE_AND_DELETE set, and the merge
        // happens later in AudioCacheLoaderReceiver.
        if (filePath.length() > 0) {
            if (!isNotFound(this, filePath) && !filePath.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", filePath);
                intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * These item setters change the current map only and do nothing after onDestroy has cleared
     * it.
     */
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setFlag(fromUri, downloaded);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemSize(String path, int size) {
        if (cache != null) {
            cache.setSize(path, size);
        }
    }

    public final void setItemSizeAndStatus(String path, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(path, size, status);
        }
    }

    /**
     * A request for the name already being saved is dropped, not queued. The map is registered
     * under the name before the save service starts, so it can be found by getCacheMap under that
     * name, and savingFilename is set so the saver's result can be matched.
     */
    private void saveCache(String path, AudioCacheMap cache) {
        if (path != null && path.length() > 0) {
            if (cache != null) {
                if (!path.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(path, cache);
                    intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", path);
                    savingFilename = path;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void saveCacheFor(String filename) {
        saveCache(filename, cache);
    }

    private void saveCurrentCache() {
        // Registering first ties the current map to its name in the static table before the save
        // is requested.
        registerCacheMap(currentFilename, cache);
        saveCacheFor(currentFilename);
    }

    /**
     * If the target name has a registered map, that map becomes current and, when saveOld is set,
     * first absorbs the old map's items. Otherwise a fresh empty map is made current and
     * registered and a load of the file is requested. currentFilename changes in both cases.
     */
    private void switchToFilename(String filename, boolean saveOld) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapRemovalListener);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            loadFile(filename);
        } else {
            newCache.removalListener = mapRemovalListener;
            newCache.statusListener = statusListener;
            if (saveOld && cache != null) {
                if (newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts a load unless the same path is already loading; setting loadingFilename before the
     * service starts is what lets the loader receiver match its result.
     */
    final void loadFile(String path) {
        if (path != null && path.length() > 0) {
            if (!path.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", path);
                loadingFilename = path;
                startService(loadIntent);
                if (path.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers always get an item object.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    /**
     * The name must not be null. Same name: nothing happens. No current file yet: the unnamed
     * map's items are merged into the target's registered map, if any, so they are kept. Otherwise
     * the current map is saved under its own name first and the switch does not merge. With no map
     * at all the switch happens without saving.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFilename(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFilename(filename, false);
        }
    }

    /**
     * Returns true when the URL is already pending, when it is already downloaded and its file
     * still exists (marked READY with an ALREADY_IN_CACHE broadcast), or when a new request was
     * sent; false for a null or empty URL, no current map, or when CachePrefs does not allow
     * caching.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoplayMe, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this cache check is skipped; the request sent below
            // always carries OVERWRITE as false.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String filePath = cache.getPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (CachePrefs.isAllowed()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Raises the foreground notification and counts the download before anything else,
                // so every queued request is matched by a later decrement in a receiver.
                startForegroundNotification(notification);
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                // The target directory is created if missing; the result of mkdirs is not checked,
                // and a failure would only show up in the downloader's result.
                dir.mkdirs();
                String filePath = cache.generatePath(fromUri);
                cache.setPath(fromUri, filePath);
                Intent downloadRequest = new Intent(this, FileDownloader.class);
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", fromUri);
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH", cache.getPath(fromUri));
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.ACCEPT_HEADER", "audio/*");
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", autoplayMe);
                // The current file name travels with the request and comes back in the
                // downloader's broadcasts, which is how FileDownloaderReceiver tells whether a
                // result belongs to the current cache.
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.OVERWRITE", false);
                // Asks the downloader to reject text/html responses, which would otherwise be
                // saved in place of audio.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadRequest.putStringArrayListExtra("com.lorlero.suara.srigala.ringthone.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloadRequest);
                // The URL is recorded as pending only after the request is sent; a second download
                // call for it then returns true at once.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads with overwrite, autoplay and autoplay intent all off.
     */
    public final boolean downloadItem(String fromUri) {
        // Do not overwrite.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true for any URL flagged downloaded while caching is allowed, even when its path is
     * empty and nothing is deleted. An existing file is deleted in the background and the item is
     * cleared only on success; a missing file just clears the flag and resets the status, without
     * a DELETED broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePrefs.isAllowed()) {
                if (cache.isDownloaded(fromUri)) {
                    final String filePath = cache.getPath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                        } else {
                            cache.setFlag(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only queued or downloading items get a cancel request; the outcome arrives later as a
     * CANCELLED broadcast handled in FileDownloaderReceiver, which lowers the download count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelRequest = new Intent("com.lorlero.suara.srigala.ringthone.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", fromUri);
                cancelRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.TIMESTAMP", System.currentTimeMillis());
                cancelRequest.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelRequest);
            }
        }
    }

    /**
     * These getters read the current map and return an empty string or false when there is none.
     */
    public final String getCurrentDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }
    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Null-safe for both the set, which is null when empty, and the URL.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Receives status changes forwarded by statusListener when it is set.
     */
    private CacheManager.StatusListener statusCallback;
    
    /**
     * Must match between the channel created in onCreate and the notification builder, or on
     * Android 8.0 and later the notification would name a channel that does not exist.
     */
    private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Every call adds one to the count, even when the notification is already showing; the
     * matching decrements are in the receivers.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that carry no
     * detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this one carries both the message and the file or URL it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * status must not be null, since its name() is what goes into the STATUS extra.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.suara.srigala.ringthone.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.STATUS", status.name());
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}

/*
 * Marks one uri as downloaded in a given cache index and saves that index, on the IntentService's
 * worker thread while the service is in the foreground. It prefers the index registered in
 * AudioCacheService, so that index's statusListener hears the change through setStatus. Requests
 * with any other action are dropped without a reply.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/** SET_DOWNLOADED: records KEY as downloaded at PATH in the cache index AUDIO_CACHE_FILENAME (one that
 *  is not the current one) and saves it, on a worker thread, in the foreground; then broadcasts SAVED
 *  or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.KEY");
        String path = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Fallback order: the registered map, then the file read by
            // AudioCacheLoader.readIndex, then an empty map of the default size when no file
            // exists yet; any other read error goes to ERROR.
            if (map == null) {
                try {
                    map = AudioCacheLoader.readIndex(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath also sets the entry's fileName from the last part of PATH.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeIndex(this, filename, map);
            result = "com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            result = "com.lorlero.suara.srigala.ringthone.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Saves one registered cache index to app-private storage on the IntentService's worker thread.
 * Each start first puts the service in the foreground with foregroundNotification, then queues the
 * request. onHandleIntent looks the map up by FILENAME in AudioCacheService, writes it with
 * writeIndex and broadcasts SAVED, or ERROR when no map is registered or writing fails. writeIndex
 * and foregroundNotification are also used by AudioCacheUpdater.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache index registered under FILENAME (AudioCacheService.getCacheMap) to the private
 *  file FILENAME on a worker thread, in the foreground, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the request, and every start posts the notice again under the
        // same id.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default and is kept when the map is missing or writing throws; the
        // exception itself is not reported.
        String result = "com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeIndex(this, filename, map);
                result = "com.lorlero.suara.srigala.ringthone.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void writeIndex(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the saved file
        // untouched; openFileOutput in MODE_PRIVATE replaces the old contents.
        byte[] data = map.toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // The notification of the cache workers, on AudioCacheService's channel.
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }
}

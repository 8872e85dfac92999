/*
 * Loads a saved cache index from app-private storage on the IntentService's worker thread, one
 * request at a time. onHandleIntent reads the file through readIndex, which decodes the JSON into
 * an AudioCacheMap sized by AudioCacheService.getDefaultCacheSize. Only on success is the map
 * handed to AudioCacheService.registerCacheMap. Each request ends with exactly one local broadcast
 * naming the outcome and echoing the file name and the MERGE_AND_DELETE flag.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a saved cache index (the private file FILENAME) on a worker thread, registers it with
 *  AudioCacheService.registerCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, readIndex(this, filename));
            result = "com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "com.lorlero.suara.srigala.ringthone.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lorlero.suara.srigala.ringthone.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here, only passed back (false when absent) so the receiver
        // knows what the request asked for.
        reply.putExtra("com.lorlero.suara.srigala.ringthone.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap readIndex(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is read whole in 8 KB chunks before parsing, because fromJson needs the
            // full text; the stream is closed even when reading or parsing throws.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(out.toString("UTF-8"), AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }
}

/*
 * The work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * item, asset folder and type extras, saveSound opens the source and writes it through MediaStore,
 * and the content URI it returns becomes the default sound. On Android Q and later MediaStore
 * creates the entry under a relative path, and the bytes are written through its URI. Earlier
 * versions write the file straight into the public directory and then insert a row naming its
 * path. The result goes out through LocalBroadcastManager, so only receivers inside this app see
 * it.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a sound into the public Ringtones, Notifications or Alarms directory, adds it to MediaStore and makes it
 * the default sound of that type; then broadcasts RINGTONE_SET, or ERROR if any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the sound becomes the ringtone; directoryOf also files any type other
        // than notification or alarm under Ringtones.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so an exception from saving or from setting the default still ends in
        // the failure broadcast.
        String result = ERROR;
        try {
            Uri uri = saveSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Both outcomes are sent as a bare action with no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the sound into the public directory of the type and adds it to MediaStore; gives its MediaStore uri. */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // For an asset, a non-empty folder is put in front: folder "sounds" and uri "wolf.mp3"
        // open "sounds/wolf.mp3". A leading slash means a local file path. Anything else is opened
        // as a URL.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.startsWith("/")) {
            in = new FileInputStream(item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The finally closes the source on every path, including MediaStore failures; copy closes
        // only the output.
        try {
            String directory = directoryOf(type);
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Each flag is true only for its own type, so a type that is none of the three leaves
            // all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the public directory; the sound is written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + name);
                }
                // Nothing is written before insert succeeds, so a null URI leaves no partial file.
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs runs only when the directory is missing; if it fails, the method stops before
            // MediaStore is changed.
            if (!publicDirectory.isDirectory() && !publicDirectory.mkdirs()) {
                throw new IOException("Cannot make " + publicDirectory);
            }
            File file = new File(publicDirectory, name);
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // getContentUriForPath chooses the audio table that matches the path's storage.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A sound set before is replaced, not listed twice; its row goes first, as MediaStore deletes its file
            // with it
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // The file is complete before its row is inserted, so the row names finished content.
            copy(in, new FileOutputStream(file));
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore did not add " + path);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Reads 8 KB at a time until read returns -1. out is closed even when a read or write fails;
     * in belongs to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms; every other value maps to
     * Ringtones.
     */
    private static String directoryOf(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}

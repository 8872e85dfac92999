/*
 * Downloads files over HTTP for the audio cache on the IntentService's single worker thread, so
 * downloads run one after another. onStartCommand runs on the main thread for every start and
 * records CANCEL requests in cancelTimes right away, without waiting behind the running download.
 * onHandleIntent checks that record before starting and after each chunk read. Each outcome goes
 * out as a local broadcast built by reply: DOWNLOADING, throttled PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and reports
 *  through local broadcasts. A CANCEL request is noted at once and stops the running or queued
 *  download of its uri that was requested before it.
 */
public class FileDownloader extends IntentService {

    // uri -> TIMESTAMP of its latest cancel request
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.lorlero.suara.srigala.ringthone.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
            if (fromUri != null) {
                // A concurrent map is needed because this write happens on the main thread while
                // the worker thread reads it; a missing TIMESTAMP counts as now.
                cancelTimes.put(fromUri, intent.getLongExtra("com.lorlero.suara.srigala.ringthone.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL intents still go to super and so reach onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stamped at or after the request's TIMESTAMP stops it; an older one does not, so
        // a later request for the same uri downloads again. Example: a cancel at 1000 stops
        // requests stamped 900 or 1000, not 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null) {
            return; // CANCEL was handled in onStartCommand.
        }
        String fromUri = request.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI");
        String toPath = request.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH");
        // Without TIMESTAMP the request counts as 0, so any recorded cancel for its uri stops it.
        long timestamp = request.getLongExtra("com.lorlero.suara.srigala.ringthone.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(reply("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        send(reply("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.DOWNLOADING", request));
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 206 / 100 is 2 and passes, 304 / 100 is 3
            // and fails.
            if (responseCode / 100 != 2) {
                sendError(request, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lorlero.suara.srigala.ringthone.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" is
            // tested as "audio/mpeg"; list entries must be lower-case to match.
            if (mimeType != null && unacceptable != null &&
                    unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Unacceptable type " + mimeType + ": " + fromUri);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is reported
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one more chunk;
                    // the chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // With lastProgressTime starting at 0, the first chunk always sends PROGRESS;
                    // after that at most one goes out per 500 ms, so the last PROGRESS may not
                    // show the full count.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = reply("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.lorlero.suara.srigala.ringthone.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.lorlero.suara.srigala.ringthone.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                // The partly written file is removed so no incomplete file is left at TO_PATH.
                file.delete();
                send(reply("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            Intent downloaded = reply("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.DOWNLOADED", request);
            // AUTOPLAY and AUTOPLAY_INTENT are only passed through, and only the DOWNLOADED
            // broadcast carries them.
            downloaded.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY",
                    request.getBooleanExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = request.getParcelableExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            send(downloaded);
        } catch (IOException e) {
            // Failures in connecting, reading or writing delete whatever was written and report
            // the exception text as ERROR_MESSAGE.
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early returns for a bad
                // status or type.
                connection.disconnect();
            }
        }
    }

    // A broadcast about the request, echoing its FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                request.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI"));
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH",
                request.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.TO_PATH"));
        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = reply("com.lorlero.suara.srigala.ringthone.FileDownloader.broadcast.ERROR", request);
        error.putExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Loads the artist, album and year of a remote sound off the main thread: doInBackground points a
 * MediaMetadataRetriever at the first URI and lets readTrackInfo extract the values and release
 * it, and onPostExecute passes the result on.
 */
package com.lorlero.suara.srigala.ringthone;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads artist, album and year of a sound at a URI and hands them to the listener on the main thread. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read, through the overload that takes request headers; here the
            // header map is empty.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                retriever.release();
            } catch (IOException releaseError) {
                releaseError.printStackTrace();
            }
            // On failure the listener still gets an object, with all three fields null, the same
            // as for a file that names none.
            return new TrackInfo(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}

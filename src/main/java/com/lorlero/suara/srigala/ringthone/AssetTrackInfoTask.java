/*
 * Runs as a TrackInfoTask. doInBackground points a MediaMetadataRetriever at the asset's byte
 * range and lets readTrackInfo pick out the fields. onPostExecute passes the result to the
 * listener supplied to the constructor. The task owns the descriptor it is given and closes it on
 * both paths.
 */
package com.lorlero.suara.srigala.ringthone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads artist, album and year of a sound asset and hands them to the listener on the main thread. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    /**
     * Set once in the constructor; this is the only receiver of the result.
     */
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so callers pass exactly one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes inside the shared file
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                retriever.release();
            } catch (IOException releaseError) {
                releaseError.printStackTrace();
            }
            return new TrackInfo(null, null, null);
        } finally {
            // The finally block closes the descriptor after success and after failure alike.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}

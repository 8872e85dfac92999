package com.lorlero.suara.srigala.ringthone;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** The common base of the track info tasks, which the screens hold and cancel; P is what each task reads. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Artist, album and year from a retriever whose data source is set; released afterwards. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Callback interface that takes one TrackInfo, whose artist, album and year may each be null.
 */
package com.lorlero.suara.srigala.ringthone;

public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}

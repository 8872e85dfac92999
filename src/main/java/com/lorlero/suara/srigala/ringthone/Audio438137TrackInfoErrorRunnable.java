/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * activity's trackInfo fields untouched.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438137TrackInfoErrorRunnable implements Runnable {
    final Audio438137 activity;
    
    Audio438137TrackInfoErrorRunnable(final Audio438137 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

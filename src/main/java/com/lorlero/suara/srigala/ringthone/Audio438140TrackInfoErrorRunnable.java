/*
 * Reports a failed track info fetch on its screen: it dismisses the screen's dialog 3 and shows a
 * long toast saying the track info is unavailable.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438140TrackInfoErrorRunnable implements Runnable {
    final Audio438140 owner;

    Audio438140TrackInfoErrorRunnable(Audio438140 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

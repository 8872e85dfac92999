/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast when track info
 * cannot be fetched.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio438139 owner;

    TrackInfoErrorRunnable(Audio438139 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

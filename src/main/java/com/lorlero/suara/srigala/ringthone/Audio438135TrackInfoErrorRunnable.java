/*
 * Handles a failed track info lookup: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438135TrackInfoErrorRunnable implements Runnable {
    final Audio438135 activity;

    Audio438135TrackInfoErrorRunnable(Audio438135 activity) {
        this.activity = activity;
    }

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}

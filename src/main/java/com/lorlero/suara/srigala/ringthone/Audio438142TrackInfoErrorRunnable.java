/*
 * Removes dialog 3 on the host and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438142TrackInfoErrorRunnable implements Runnable {

	final Audio438142 host;

	Audio438142TrackInfoErrorRunnable(Audio438142 activity) {
		host = activity;
	}

	@Override
	public final void run() {
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438143TrackInfoErrorRunnable implements Runnable {
	final Audio438143 outer;

	Audio438143TrackInfoErrorRunnable(Audio438143 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

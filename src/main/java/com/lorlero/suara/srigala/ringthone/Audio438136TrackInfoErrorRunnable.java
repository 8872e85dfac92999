/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438136TrackInfoErrorRunnable implements Runnable {
  final Audio438136 activity;
      
  Audio438136TrackInfoErrorRunnable(Audio438136 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
        activity, 
        R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();    
  }
}

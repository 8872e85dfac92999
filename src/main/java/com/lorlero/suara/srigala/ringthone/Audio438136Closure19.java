package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438136Closure19 implements Runnable {
  final Audio438136 activity;
      
  Audio438136Closure19(Audio438136 activity) {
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

package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio438139 owner;

    TrackInfoErrorRunnable(Audio438139 track) {
        this.owner = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = android.widget.Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1 /*Toast.LENGTH_LONG*/);
        toast.show();
    }

}

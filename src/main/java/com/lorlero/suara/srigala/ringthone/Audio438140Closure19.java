package com.lorlero.suara.srigala.ringthone;

import android.widget.Toast;

final class Audio438140Closure19 implements Runnable {
    final Audio438140 owner;

    Audio438140Closure19(Audio438140 paramAudio) {
        this.owner = paramAudio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}

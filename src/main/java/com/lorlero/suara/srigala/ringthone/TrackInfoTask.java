package com.lorlero.suara.srigala.ringthone;

import android.os.AsyncTask;

/** The common base of the track info tasks, which the screens hold and cancel; P is what each task reads. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

package com.lorlero.suara.srigala.ringthone;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread; its listener hears the result on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}

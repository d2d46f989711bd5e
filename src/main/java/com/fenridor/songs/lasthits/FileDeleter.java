package com.fenridor.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}

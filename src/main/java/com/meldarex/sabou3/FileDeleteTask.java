package com.meldarex.sabou3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to the listener on the main thread
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. The listener must not be null.
        listener.onDeleted(success);
    }
}

package com.fenroria.mp3dangdutreggaeoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and then tells its callback, on the main thread, whether
 * the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}

/*
 * Runs File.delete on a worker thread and hands its boolean result to the callback on the main
 * thread.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when nothing was removed, such as when
        // the file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}

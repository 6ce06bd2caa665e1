/*
 * Runs the deletes in doInBackground and passes the combined result to an optional callback in
 * onPostExecute.
 */
package com.ralronia.alkahefmoaqly44;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure. A file that
            // is already missing counts as a failure, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}

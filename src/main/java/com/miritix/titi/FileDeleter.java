/*
 * Deletes the given paths on a background thread and reports to the callback, if there is one, on
 * the main thread. The result is true only when at least one path was given and every path is
 * non-empty and either absent or deleted.
 */
package com.miritix.titi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * given file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty call reports false, so a caller never takes a call with nothing to delete for
        // success.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                deleted = false;
                continue;
            }
            File f = new File(path);
            // A file that is already missing counts as deleted; only a failed delete of an
            // existing file makes the result false.
            if (f.exists() && !f.delete()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onDeleted(result);
    }
}

/*
 * Deletes the file at the first path on a background thread, then reports the outcome to the
 * callback on the main thread.
 */
package com.velsafen.ro9ya_char3iya;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback whether it is gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A failed delete still counts as success when the file is not there, so a path that was
        // already missing reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}

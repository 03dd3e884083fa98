package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread, then reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only the first path is used. A missing file, or a directory that still has entries,
        // gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        // The callback may be null; the delete still happens.
        if (callback != null)
        {
            callback.onResult(deleted);
        }
    }
}

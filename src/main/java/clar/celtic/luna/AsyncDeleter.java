/*
 * Runs the deletions in AsyncTask's background thread and hands one combined result to the
 * callback on the main thread.
 */
package clar.celtic.luna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one is gone.
 */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {
  public interface Callback {
    void onComplete(boolean success);
  }

  private final Callback callback;

  public AsyncDeleter(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A missing file counts as deleted, and &= keeps looping after a failure. For example,
      // deleted, missing and undeletable give true, true, false, so the result is false; no paths
      // gives true.
      success &= file.delete() || !file.exists();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null)
      callback.onComplete(success);
  }
}

/*
 * Deletes the first given path on the AsyncTask worker thread and passes File.delete's result to
 * the listener on the main thread; a missing file also gives false.
 */
package com.elnolor.arianag;

import android.os.AsyncTask;

import java.io.File;

// 在背景執行緒刪除檔案，完成後於主執行緒回報結果。
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteListener {
    void onDeleteResult(boolean success);
  }

  private final FileDeleteListener listener;

  public FileDeleteTask(FileDeleteListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    listener.onDeleteResult(success);
  }
}

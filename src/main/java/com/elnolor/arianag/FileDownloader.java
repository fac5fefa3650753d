/*
 * Download requests wait in the IntentService queue and run one at a time, while CANCEL is caught
 * in onStartCommand so that it takes effect at once. A cancel records a timestamp per URL, and any
 * request for that URL stamped at or before that time is dropped, whether it is still queued or
 * already transferring. PROGRESS goes out at most every 500 ms. Every outcome, from DOWNLOADING to
 * DOWNLOADED, CANCELLED or ERROR, is a local broadcast.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 依序下載檔案。下載先寫入 ".part" 暫存檔，完成後才改名為目標檔；
// 每個廣播都帶著原請求的所有 extra，讓 AudioCacheService 知道它屬於哪個快取檔。
public class FileDownloader extends IntentService {
  private static final String PREFIX = "com.elnolor.arianag.FileDownloader.";
  private static final String EXTRA = "com.elnolor.arianag.extra.";

  // 各網址最後一次取消的時間；在此之前送出的下載請求都算已取消。
  private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // 取消必須在此處理，否則會排在它要取消的下載之後。
    if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
      // Without a TIMESTAMP the cancel uses the current time, which covers every request sent
      // before now.
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
          intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    // The cancel intent is still queued by the superclass; onHandleIntent then drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  private static boolean isCancelled(String fromUri, long requestTime) {
    Long cancelTime = cancelTimes.get(fromUri);
    // Equal times count as cancelled: a request and a cancel both stamped 1000 give true, while a
    // request stamped 1001 still runs.
    return cancelTime != null && cancelTime >= requestTime;
  }

  private void broadcast(Intent request, String name) {
    Intent intent = new Intent(PREFIX + "broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    // A request without TIMESTAMP defaults to 0, so any cancel recorded for its URL with a time of
    // 0 or more drops it.
    long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    if (isCancelled(fromUri, requestTime)) {
      broadcast(intent, "CANCELLED");
      return;
    }
    broadcast(intent, "DOWNLOADING");
    File partFile = new File(toPath + ".part");
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
      try {
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) {
          connection.setRequestProperty("Accept", accept);
        }
        // Any final status other than 200 ends in the ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException(fromUri + " answered " + connection.getResponseCode());
        }
        // 不接受的內容類型（例如錯誤網頁的 text/html）不能當成音訊檔存下。
        String contentType = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if (contentType != null && unacceptable != null
            && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
          throw new IOException(fromUri + " is " + contentType);
        }
        // getContentLength gives -1 when the length is unknown, and that -1 is sent as
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk report progress at once; after that there is at most
        // one report per 500 ms.
        long lastReport = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
          byte[] buffer = new byte[16384];
          for (int n; (n = in.read(buffer)) > 0; ) {
            // The check runs once per chunk of up to 16 KB, so a cancel stops the transfer within
            // one read. The part file is removed, no ERROR follows, and the finally block still
            // disconnects.
            if (isCancelled(fromUri, requestTime)) {
              partFile.delete();
              broadcast(intent, "CANCELLED");
              return;
            }
            out.write(buffer, 0, n);
            done += n;
            if (System.currentTimeMillis() - lastReport >= 500) {
              lastReport = System.currentTimeMillis();
              // A copy of the request carries the counts, so the original intent's extras stay
              // unchanged for later broadcasts.
              broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                  .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
            }
          }
        }
      } finally {
        connection.disconnect();
      }
      File toFile = new File(toPath);
      // The target is cleared before the rename. If either step fails, an IOException is thrown,
      // so the catch below deletes the part file and broadcasts ERROR.
      if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
        throw new IOException("Unable to write " + toPath);
      }
      broadcast(intent, "DOWNLOADED");
    } catch (IOException e) {
      // Deleting the part file on any failure leaves no half-written data beside the target.
      partFile.delete();
      broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri)),
          "ERROR");
    }
  }
}

/*
 * Started once per save request. It looks up the in-memory map that AudioCacheService holds under
 * the given file name and writes it with AudioCacheMap.write. A missing map and a write failure
 * both give ERROR. The static startForeground is also used by AudioCacheUpdater, so both services
 * show the same kind of ongoing notification.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// 將 AudioCacheService 快取表中指定檔名的紀錄寫入應用程式檔案，完成後廣播 SAVED，失敗時廣播 ERROR。
// 它以前景服務啟動，所以執行期間顯示一則通知。
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  // 前景服務的通知，使用 AudioCacheService 建立的 "audio_cache" 頻道。
  static void startForeground(Service service, int id) {
    // The notification is ongoing, titled with the app name and shown with the system sync icon.
    Notification notification = new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.app_name))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .build();
    service.startForeground(id, notification);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The service enters the foreground before any work, so it stays there for the whole write.
    // stopForeground(true) at the end leaves the foreground and removes the notification, and
    // every request repeats the pair.
    startForeground(this, R.id.audio_cache_saver_notification);
    String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    String result = "ERROR";
    if (cache != null) {
      try {
        cache.write(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.elnolor.arianag.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}

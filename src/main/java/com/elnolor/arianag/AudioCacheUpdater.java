/*
 * Only the SET_DOWNLOADED action updates anything; any other action goes straight to the ERROR
 * broadcast. For a valid request, the key is marked as downloaded in the map for
 * AUDIO_CACHE_FILENAME, and that map is written back to the same file. The request's extras travel
 * with the result.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// 下載完成的項目屬於目前未開啟的快取檔時，由本服務把它記為已下載並寫回該快取檔。
// 快取檔已在記憶體中時直接更新該表，否則從檔案讀入（不存在時建立新表）。
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.elnolor.arianag.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
    String result = "ERROR";
    if ("com.elnolor.arianag.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra(EXTRA + "KEY");
      String path = intent.getStringExtra(EXTRA + "PATH");
      try {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The map held by AudioCacheService is preferred so that its records and status listener
        // stay current. A map read from the file has no status listener, so setStatus then
        // notifies nobody.
        if (cache == null) {
          try {
            cache = AudioCacheMap.read(this, filename);
          } catch (FileNotFoundException e) {
            // A missing file starts an empty map, so the first completed download creates the
            // file.
            cache = new AudioCacheMap(null);
          }
        }
        // Only the last path segment is stored, because getFilePath joins it with the shared
        // directory.
        cache.setFileName(key, new File(path).getName());
        cache.setCached(key, true);
        // setStatus runs after the name and the cached flag are set, so a listener sees a complete
        // record.
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        cache.write(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.elnolor.arianag.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}

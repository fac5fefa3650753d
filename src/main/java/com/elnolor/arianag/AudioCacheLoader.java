/*
 * Requests run one at a time on the IntentService worker thread, so loads started through this
 * service never overlap each other. The outcome is named in the broadcast action.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// 從應用程式檔案載入音訊快取紀錄，放進 AudioCacheService 的快取表後廣播 LOADED；
// 檔案不存在時廣播 FILE_NOT_FOUND，無法讀取時廣播 ERROR。廣播帶著原請求的 extra。
public class AudioCacheLoader extends IntentService {
  private static final String PREFIX = "com.elnolor.arianag.AudioCacheLoader.broadcast.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
    String result;
    try {
      AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent(PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the request's extras lets a receiver match the result to the file name it asked to
    // load.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

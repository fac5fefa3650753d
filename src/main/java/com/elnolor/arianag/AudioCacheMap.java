/*
 * Keeps download records in a concurrent map keyed by URL. A setter creates the record on first
 * write, while a read of an unknown URL gets the shared empty CacheItem. Setters change records in
 * place, and only setStatus notifies the status listener. read parses a JSON object keyed by URL,
 * with the fields fileName, cached, status, progress and position, which is exactly what write
 * produces, so the two must change together. directory is static and shared by every map, so
 * getFilePath always resolves against the value set last.
 */
package com.elnolor.arianag;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 音訊快取的紀錄表：以網址為鍵，記錄每個下載的狀態與檔名；可存成 JSON 檔或從檔案讀回。
public class AudioCacheMap {
  public interface CacheMapListener {
    void onFileDeleted(String fileUrl, String path, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  // 快取檔所在的目錄，由 AudioCacheService 建立時設定。
  static volatile String directory = "";

  CacheMapListener fileListener;
  AudioCacheControl.AudioCacheStatusListener statusListener;
  /**
   * ConcurrentHashMap rejects null keys. contains and getItem check for null themselves, but the
   * setters pass the key straight through.
   */
  private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(CacheMapListener fileListener) {
    this.fileListener = fileListener;
  }

  // 取得指定網址的紀錄；不存在時建立一筆新的。
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public boolean contains(String key) {
    return key != null && items.containsKey(key);
  }

  public CacheItem getItem(String key) {
    CacheItem item = (key != null ? items.get(key) : null);
    // Unknown or null keys yield the single shared CacheItem.empty() instance, whose defaults are
    // status NONE, isCached false and an empty file name.
    return (item != null ? item : CacheItem.empty());
  }

  public CacheItem.Status getStatus(String key) {
    return getItem(key).status;
  }

  public void setStatus(String key, CacheItem.Status status) {
    item(key).status = status;
    if (statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  public boolean isCached(String key) {
    return getItem(key).isCached;
  }

  public void setCached(String key, boolean cached) {
    item(key).isCached = cached;
  }

  public void setFileName(String key, String fileName) {
    item(key).fileName = fileName;
  }

  public void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  public void setPosition(String key, int position) {
    item(key).position = position;
  }

  public String getDirectory() {
    return directory;
  }

  public String getFilePath(String key) {
    return new File(directory, getItem(key).fileName).getPath();
  }

  // 由網址產生快取檔名：網址雜湊值加上網址最後一段，例如 "1f2e3d4c_bells.wav"。
  public String makeFileName(String uri) {
    String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return Integer.toHexString(uri.hashCode()) + "_" + name;
  }

  // 將另一份快取的紀錄併入本表；兩邊都有的網址以另一份為準。
  public void mergeFrom(AudioCacheMap other) {
    // Records are shared by reference, not copied, so a later change made through either map is
    // seen by both.
    items.putAll(other.items);
  }

  // 從應用程式檔案讀回快取紀錄；檔案不存在時丟出 FileNotFoundException。
  static AudioCacheMap read(Context context, String filename) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = context.openFileInput(filename)) {
      byte[] buffer = new byte[8192];
      // read returns -1 at the end of the stream, and the loop stops on any value that is not
      // above 0.
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
    }
    try {
      // A missing field or a wrong type throws JSONException, which is rethrown as IOException so
      // callers treat it like an unreadable file.
      JSONObject json = new JSONObject(bytes.toString("UTF-8"));
      AudioCacheMap map = new AudioCacheMap(null);
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject record = json.getJSONObject(key);
        CacheItem item = map.item(key);
        item.fileName = record.getString("fileName");
        item.isCached = record.getBoolean("cached");
        item.status = CacheItem.Status.valueOf(record.getString("status"));
        item.progress = record.getInt("progress");
        item.position = record.getInt("position");
      }
      return map;
    } catch (JSONException e) {
      throw new IOException(filename + " is not an audio cache", e);
    }
  }

  // 將快取紀錄寫入應用程式檔案。
  void write(Context context, String filename) throws IOException {
    // MODE_PRIVATE replaces any earlier content of the file; the whole JSON text is built in
    // memory and written in one call.
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      JSONObject json = new JSONObject();
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        // Status is stored by its enum name, so renaming a Status constant makes older files
        // unreadable by read.
        json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("cached", item.isCached)
            .put("status", item.status.name()).put("progress", item.progress).put("position", item.position));
      }
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException("Unwritable audio cache", e);
    }
  }
}

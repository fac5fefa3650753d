/*
 * A mutable record that maps share by reference; the single instance from empty() carries the
 * defaults: empty file name, not cached, status NONE, progress and position 0.
 */
package com.elnolor.arianag;

// 音訊快取中一個網址的紀錄：下載狀態、快取檔名與播放位置。
public class CacheItem {
  public enum Status {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem();

  public String fileName = "";
  public boolean isCached;
  public Status status = Status.NONE;
  public int progress;
  public int position;

  public static CacheItem empty() {
    return EMPTY;
  }
}

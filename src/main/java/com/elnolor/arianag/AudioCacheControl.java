/*
 * Declares the callback that AudioCacheMap.setStatus invokes each time a cache entry's status is
 * set.
 */
package com.elnolor.arianag;

// 音訊快取的控制介面。
public interface AudioCacheControl {
  // 快取項目的狀態改變時通知。
  interface AudioCacheStatusListener {
    void onStatusChanged(String fileUrl, CacheItem.Status status);
  }
}

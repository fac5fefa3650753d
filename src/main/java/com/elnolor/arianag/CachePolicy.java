/*
 * Every check returns true, so code that consults these never takes the disabled path.
 */
package com.elnolor.arianag;

// 本應用程式的快取規則：允許下載、啟用快取，並在重新開啟時繼續仍在佇列中的下載。
public final class CachePolicy {
  private CachePolicy() {
  }

  public static boolean isAllowed() {
    return true;
  }

  public static boolean isCacheEnabled() {
    return true;
  }

  public static boolean isAutoDownloadEnabled() {
    return true;
  }
}

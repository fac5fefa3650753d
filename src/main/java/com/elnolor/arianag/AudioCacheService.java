/*
 * Keeps one current AudioCacheMap, the download list for the selected cache file, and a static
 * table of open caches keyed by cache filename. Work is handed to the AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater and FileDownloader services by Intent, since those carry
 * only names and URLs. Their local broadcasts come back through four inner receivers, which update
 * the cache and re-send AudioCache.broadcast events. Switching files puts the old cache in the
 * table and saves it before the new one is loaded, and savingFilename and loadingFilename stop the
 * same file from being started twice. While activeDownloads is above zero the service stays in the
 * foreground with a progress notification, and when it returns to zero the cache is saved if it
 * changed.
 */
package com.elnolor.arianag;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// 從檔案載入音訊快取，或儲存音訊快取至檔案。
public class AudioCacheService extends Service implements AudioCacheControl {
  /**
   * Set only when the saver reports SAVED for the file in savingFilename, and compared with
   * lastActivityTime by hasChangedSinceSave.
   */
  private long lastSaveTime;
  /**
   * Updated on every item status change through statusListener and after a load or merge, so a
   * later save check sees that there is unsaved work.
   */
  private long lastActivityTime;
  /**
   * Static and created lazily, so every instance and the helper services that receive only a
   * filename can reach the same cache objects by name.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone out.
   */
  private AudioCacheControl.AudioCacheStatusListener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Assigned in onCreate. Every broadcast this service sends or receives goes through this
   * app-local manager.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Incremented once for each download that download() actually starts. The receivers decrement it
   * when a counted download finishes, is cancelled or fails, and clamp it at 0; reaching 0 saves
   * the cache and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * URLs started by download() or reported as DOWNLOADING. The receivers set it back to null when
   * the last entry is removed, so every reader must allow for null.
   */
  private Set<String> pendingDownloads;
  /**
   * An empty string means no cache file has been selected yet. In that case selectFile merges into
   * the target instead of saving first.
   */
  private String currentFilename = "";
  /**
   * Name of the file the saver is working on. startSaver will not start the same name again while
   * it is set, and it is reset to "" on SAVED, CANCELLED or ERROR and in onCreate and onDestroy.
   */
  private String savingFilename;
  /**
   * Name of the file the loader is working on, so loadFile does not start a second load for it.
   * Loader results for any other name are ignored.
   */
  private String loadingFilename;
  /**
   * A load waiting for the current save to end. The saver receiver starts it with loadFile on any
   * outcome and then clears it.
   */
  private String queuedFilename     = "";

 /**
  * Stores a cache under a non-empty name, and a null cache removes that name. Null or empty names
  * are ignored, and the map is only created on the first call.
  */
 public static void putCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (caches != null) {
        if (cache != null) {
          caches.put(filename, cache);
        } else {
          caches.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any putCache, or when the name is not in the
   * table.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename != null && filename.length() > 0 && caches != null) {
      return caches.get(filename);
    } else {
      return null;
    }
  }

  // 此函式對 public AudioCacheControl 而言為不公開，
  // 因此僅供 AudioCacheService 內部函式使用。
  private void saveCurrentCache() {
    // Saves only when an item status changed after the last successful save. Example: save at 1000
    // and a status change at 1500 means a save starts, while a later save at 2000 means none is
    // needed. onDestroy and the end of the last active download call it.
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Records a "notfound_" flag in private preferences. loadAndMerge reads it and skips loading
   * that file again.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_"+filename, true);
          // apply() writes the preference in the background, so the call does not block the
          // receiver thread.
          editor.apply();
        }
      }
    }
  }

  /**
   * Starts the saver only for a non-empty name and a non-null cache, and not again for the name
   * already being saved. A different name replaces savingFilename, so only that later save's
   * result is matched by the saver receiver.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cache != null && !filename.equals(savingFilename)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Add the cache to the cache map, so the saver service can get it.
        putCache(filename, cache);
        intent.putExtra("com.elnolor.arianag.extra.FILENAME", filename);
        savingFilename = filename;
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // below that.
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  private void switchCache(String newFilename, boolean mergeWithExisting) {
    // 若已存在，則直接切換到對應項目；若不存在，則建立新項目並從磁碟檔案載入；
    // 若有需要，則將目前快取的資料合併進去。
    AudioCacheMap newCache = getCache(newFilename);
    if (newCache == null) { // There is no existing item
      // A new empty map replaces the current one without any merge. The old object is not stored
      // here, so selectFile puts it in the table before it calls this method.
      cache = new AudioCacheMap(cacheMapListener);
      cache.statusListener = statusListener;
      putCache(newFilename, cache);
      // 必須等切換完新的快取物件「之後」才啟動載入程序。
      loadFile(newFilename);
    } else {  // An item already exists
      // A cache taken from the table is given this service's listeners, so its deletions and
      // status changes turn into this service's broadcasts.
      newCache.fileListener = cacheMapListener;
      newCache.statusListener = statusListener;
      // The merge happens only when the caller asks for it and the target is a different object,
      // which avoids merging a map into itself.
      if (mergeWithExisting && cache != null && newCache != cache) {
        newCache.mergeFrom(cache);
      }
      cache = newCache;
    }
    // The name changes only after the cache object is replaced. Receivers that compare against
    // currentFilename therefore see the new name together with the new map.
    currentFilename = newFilename;
  }

  private boolean hasChangedSinceSave() {
    // Both times start at 0, so a freshly created service reports no change until some status
    // event occurs.
    return (lastActivityTime > lastSaveTime);
  }

  private NotificationCompat.Builder createNotificationBuilder() {
    // Built once and reused, so progress updates change the same notification. Its "audio_cache"
    // channel is created in onCreate on Android O and later.
    if (notificationBuilder == null) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
      builder.setContentTitle(getString(R.string.status_downloading))
             .setCategory(NotificationCompat.CATEGORY_SERVICE)
             .setSmallIcon(android.R.drawable.stat_sys_download)
             .setTicker("")
             .setOnlyAlertOnce(true)
             .setOngoing(true)
             .setShowWhen(false);
      notificationBuilder = builder;
    }
    return notificationBuilder;
  }

  private void markDownloading(String key) {
    // Created lazily. Adding a URL that is already present changes nothing.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  public final void setStatus(String fileUrl, CacheItem.Status status) {
    // Has no effect once onDestroy has cleared cache.
    if (cache != null) {
      cache.setStatus(fileUrl, status);
    }
  }

  /**
   * Example: with current "a" and a call to select "b" that is not open, "a" is stored in the
   * table and saved, then "b" gets a new map and a load. With current "" and "b" already open, the
   * current items are merged into "b"; with current "" and "b" not open, the current items are not
   * copied into the new map.
   */
  public final void selectFile(String filename) {
    // 將新指定的檔案設為目前檔案。
    // 若原先檔案不為空字串，先儲存目前快取再切換；若為空字串，則直接切換並合併快取物件。
    // 若新檔案不在快取表中，將會另外建立快取項目並從檔案中載入快取資料。
    if (filename.length() > 0) {
      // With no current cache, nothing is saved and the method goes straight to the switch.
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          // No change
          return;
        }
        if (currentFilename == null || currentFilename.length() <= 0) {
          switchCache(filename, true);
          return;
        }
        // Storing the object first lets the saver find it by name, and lets a later switch back to
        // this file reuse it instead of reloading it.
        putCache(currentFilename, cache);
        startSaving(currentFilename);
      }
      switchCache(filename, false);
    }
  }

  /**
   * Returns true when the URL is already downloading, is already cached with its file present, or
   * has been queued. Returns false when there is no cache, the URL is null or empty, or
   * CachePolicy refuses.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // 已在下載中則不重複下載。
    if (isDownloading(fromUri)) {
      return true;
    }
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // An entry marked cached whose file is gone from disk goes on to a fresh download. With
      // overwrite set, this whole check is skipped.
      if (!overwrite && cache.isCached(fromUri)) {
        String path = cache.getFilePath(fromUri);
        if (new File(path).exists()) {
          // Marks the item READY and broadcasts ALREADY_IN_CACHE with the existing path instead of
          // starting the downloader.
          cache.setStatus(fromUri, CacheItem.Status.READY);
          Intent intent = new Intent();
          intent.setAction("com.elnolor.arianag.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.elnolor.arianag.extra.FROM_URI", fromUri);
          intent.putExtra("com.elnolor.arianag.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);
          return true;
        }
      }
      if (CachePolicy.isAllowed()) {
        // 只有真正排入下載時才計數並顯示前景通知；已在快取中或無法下載時不可留下通知。
        Notification notification = createNotificationBuilder().setContentText("").build();
        // Counted before startForeground. Each later DOWNLOADED, CANCELLED or ERROR event for a
        // counted URL undoes this increment.
        activeDownloads++;
        // Calling startForeground again with the same id only replaces the notification, so
        // concurrent downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs returns false when the directory already exists, so its result is not checked.
        new File(cache.getDirectory()).mkdirs();
        String fileName = cache.makeFileName(fromUri);
        // The file name is recorded before getFilePath below, so the path sent to the downloader
        // includes it.
        cache.setFileName(fromUri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.elnolor.arianag.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnolor.arianag.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.elnolor.arianag.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.elnolor.arianag.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is current now. The receiver compares this
        // tag with currentFilename when the result arrives, possibly after a switch.
        intent.putExtra("com.elnolor.arianag.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.elnolor.arianag.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.elnolor.arianag.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.elnolor.arianag.extra.OVERWRITE", false);
        // Asks the downloader to refuse text/html responses.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.elnolor.arianag.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Marked after the service start, so isDownloading also skips repeats while the download
        // is only queued.
        markDownloading(fromUri);
        return true;
      }
    }
    return false;
  }

  // 以預設選項下載指定 URL 對應的音訊檔。
  public final boolean downloadFile(String fromUri) {
    return download(fromUri, false, false, null);
  }

  public final void cancelDownload(String fileUrl) {
    // Only QUEUED or DOWNLOADING items are cancelled. The status is not changed here; it changes
    // when the downloader sends CANCELLED back.
    if (cache != null && fileUrl != null && fileUrl.length() > 0) {
      CacheItem.Status status = cache.getStatus(fileUrl);
      boolean inProgress = (status == CacheItem.Status.QUEUED || 
                            status == CacheItem.Status.DOWNLOADING);
      if (inProgress) {
        Intent intent = new Intent("com.elnolor.arianag.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.elnolor.arianag.extra.FROM_URI", fileUrl);
        intent.putExtra("com.elnolor.arianag.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.elnolor.arianag.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Returns false when there is no cache, the URL is empty, CachePolicy refuses, or the item is
   * not cached. Otherwise it returns true at once, and the actual delete result arrives later as a
   * DELETED or ERROR broadcast.
   */
  public final boolean deleteCachedFile(String fileUrl) {
    // 刪除指定 URL 對應的檔案。
    // 實際的檔案刪除操作由 FileDeleteTask 肩負，它是另一條背景執行緒。
    if (cache == null || fileUrl == null || fileUrl.length() == 0 || 
        !CachePolicy.isAllowed() || !cache.isCached(fileUrl)) {
      return false;
    }
    final String path = cache.getFilePath(fileUrl);  // absolute filename for this file
    // An empty path returns true and leaves the item's flags as they are.
    if (path == null || path.length() == 0) {
      return true;
    }
    File fileRef = new File(path);
    // If the file is already gone, only the bookkeeping is reset, with no background task and no
    // broadcast.
    if (!fileRef.exists()) {
      cache.setCached(fileUrl, false);
      cache.setStatus(fileUrl, CacheItem.Status.READY);
      return true;
    }
    // The listener runs after the background delete and updates the flags only on success. On
    // failure the item stays marked cached.
    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
      @Override
      public void onDeleteResult(boolean success) {
        if (success) {
          cache.setCached(fileUrl, false);
          cache.setStatus(fileUrl, CacheItem.Status.READY);
          broadcastDeleted(fileUrl, path);
        } else {
          broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
        }
      }
    }).execute(path);
    return true;
  }

  /**
   * Returns CacheItem.empty() rather than null when there is no current cache.
   */
  public final CacheItem getCacheItem(String fileUrl) {
    if (cache != null) {
      return cache.getItem(fileUrl);
    }
    return CacheItem.empty();
  }

  public final boolean hasEntry(String fileUrl) {
    if (cache != null) {
      return cache.contains(fileUrl);
    }
    return false;
  }

  public final boolean isCached(String fileUrl) {
    if (cache != null) {
      return cache.isCached(fileUrl);
    }
    return false;
  }

  // 取得指定 URL 對應的快取檔路徑。
  public final String getFilePath(String fileUrl) {
    if (cache != null) {
      return cache.getFilePath(fileUrl);
    }
    return "";
  }

  // 取得快取目錄中指定快取檔名的完整路徑。
  public final String getCachePath(String fileName) {
    // Uses the static directory set in onCreate, not the current cache, so the result is the same
    // for every cache file.
    return new File(AudioCacheMap.directory, fileName).getPath();
  }

  // 記錄指定項目的播放位置（毫秒）。
  public final void setCachedPosition(String key, int position) {
    if (cache != null) {
      cache.setPosition(key, position);
    }
  }

  // 在所有已開啟的快取中，找出指定網址已下載且仍在磁碟上的檔案；找不到時傳回 null。
  static String getCachedFilePath(String uri) {
    // Searches every open cache, not just the current one. The table's iteration order is not
    // defined, so when several maps hold the URL, any one of them may supply the path.
    if (caches != null && uri != null) {
      for (AudioCacheMap map : caches.values()) {
        if (map.isCached(uri) && new File(map.getFilePath(uri)).exists()) {
          return map.getFilePath(uri);
        }
      }
    }
    return null;
  }

  public final void updateProgress(String fileUrl, int progress) {
    if (cache != null) {
      cache.setProgress(fileUrl, progress);
    }
  }

  // 將指定檔案的快取狀態設為特定值。不改變目前開啟的檔案，也不改變實際檔案的狀態。
  // 設為未快取時，並不會刪除實際檔案。
  public final void markCached(String fileUrl, boolean cached) {
    if (cache != null) {
      cache.setCached(fileUrl, cached);
    }
  }

  public final void loadAndMerge(String filename) {
    // Example: with current "b", loadAndMerge("a") starts a merge-load of "a" unless "notfound_a"
    // is set. The LOADED handler merges it, deletes the file and sets the flag, so a second call
    // does nothing.
    if (filename.length() > 0) {
      boolean found = true;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          found = !prefs.getBoolean("notfound_"+filename, false);
        }
      }
      // The current file is never merge-loaded into itself.
      if (found && !filename.equals(currentFilename)) {
        // 從磁碟載入快取內容，以後合併至目前已開啟的快取，並刪除磁碟快取檔。
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elnolor.arianag.extra.FILENAME", filename);
        intent.putExtra("com.elnolor.arianag.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  private void startSaving(String filename) {
    // Saves the current cache object under the given name, whatever name that cache was loaded
    // from.
    startSaver(filename, cache);
  }

  // 是否為本服務送出且尚未結束的下載。
  final boolean isDownloading(String key) {
    // True only for URLs added by download() or by a DOWNLOADING report that have not yet been
    // finished, cancelled or failed.
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.elnolor.arianag.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for cancellations from both the saver and the loader, with the cache filename as the
   * payload.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.elnolor.arianag.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Skips a name that is already loading. If the name was waiting in queuedFilename, this load
   * fulfils that request, so the queue entry is cleared.
   */
  final void loadFile(String newFilename) {
    // 此函式僅供內部呼叫，不是 AudioCacheControl 實作的函式。
    if (newFilename != null && newFilename.length() > 0) {
      if (!newFilename.equals(loadingFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elnolor.arianag.extra.FILENAME", newFilename);
        loadingFilename = newFilename;
        startService(intent);
        if (newFilename.equals(queuedFilename)) {
          queuedFilename = "";
        }
      }
    }
  }

  /**
   * The DOWNLOADED event carries both the source URL and the local path.
   */
  final void broadcastDownloaded(String fileUrl, String path) {
    Intent intent = new Intent();
    intent.setAction("com.elnolor.arianag.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.extra.FROM_URI", fileUrl);
    intent.putExtra("com.elnolor.arianag.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fileUrl, String path) {
    Intent intent = new Intent();
    intent.setAction("com.elnolor.arianag.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.extra.FROM_URI", fileUrl);
    intent.putExtra("com.elnolor.arianag.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Error with a message, keyed by the URL in the FILE extra.
   */
  final void broadcastErrorMessage(String fileUrl, String message) {
    Intent intent = new Intent();
    intent.setAction("com.elnolor.arianag.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.elnolor.arianag.extra.FILE", fileUrl);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same ERROR action with an empty FILE and no message, for failures that are not tied to an
   * item.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.elnolor.arianag.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns a LocalBinder around this instance, for callers in the same process.
    return new LocalBinder<>(this);
  }

  /**
   * Reports deletions that AudioCacheMap carries out itself as DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
    @Override
    public void onFileDeleted(String fileUrl, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(fileUrl, path);
      } else {
        broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Java runs field initializers in source order, so cacheMapListener above is already set when
   * this map is built. statusListener is attached to it later, in onCreate.
   */
  AudioCacheMap cache = new AudioCacheMap(cacheMapListener); // 用於音訊檔的下載清單。

  private AudioCacheControl.AudioCacheStatusListener statusListener = new AudioCacheControl.AudioCacheStatusListener() {
    @Override
    public void onStatusChanged(String fileUrl, CacheItem.Status status) {
      // Every status change counts as activity, which makes hasChangedSinceSave true until the
      // next successful save.
      lastActivityTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.elnolor.arianag.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.elnolor.arianag.extra.STATUS", status.name());
      intent.putExtra("com.elnolor.arianag.extra.FILE", fileUrl);
      broadcastManager.sendBroadcast(intent);
      if (listener != null) {
        listener.onStatusChanged(fileUrl, status);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Must come first, because every receiver registration below uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // The static directory is shared by all AudioCacheMap instances and by getCachePath.
    AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on. The id here must match the one used in
    // createNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_LOW;
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
      // 鎖定螢幕上不顯示。
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      // 關閉桌面的圓點提示圖示。
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A null cache or the shared AudioCacheMap.EMPTY is replaced, so the listener is never
    // attached to AudioCacheMap.EMPTY.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(cacheMapListener);
    }
    cache.statusListener = statusListener;
    // Each receiver is registered only when its field is null, so a second onCreate does not
    // register it twice.
    if (downloaderReceiver == null) {
      IntentFilter fileDownloaderFilter = 
        new IntentFilter("com.elnolor.arianag.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderFilter.addAction("com.elnolor.arianag.FileDownloader.broadcast.DOWNLOADING");
      fileDownloaderFilter.addAction("com.elnolor.arianag.FileDownloader.broadcast.PROGRESS");
      fileDownloaderFilter.addAction("com.elnolor.arianag.FileDownloader.broadcast.CANCELLED");
      fileDownloaderFilter.addAction("com.elnolor.arianag.FileDownloader.broadcast.ERROR");
      fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter audioCacheSaverFilter = 
        new IntentFilter("com.elnolor.arianag.AudioCacheSaver.broadcast.SAVED");
      audioCacheSaverFilter.addAction("com.elnolor.arianag.AudioCacheSaver.broadcast.CANCELLED");
      audioCacheSaverFilter.addAction("com.elnolor.arianag.AudioCacheSaver.broadcast.ERROR");
      audioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, audioCacheSaverFilter);
        // Clearing the names at registration means startSaver and loadFile are not blocked by a
        // stale name.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter audioCacheLoaderFilter = 
        new IntentFilter("com.elnolor.arianag.AudioCacheLoader.broadcast.LOADED");
      audioCacheLoaderFilter.addAction("com.elnolor.arianag.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      audioCacheLoaderFilter.addAction("com.elnolor.arianag.AudioCacheLoader.broadcast.CANCELLED");
      audioCacheLoaderFilter.addAction("com.elnolor.arianag.AudioCacheLoader.broadcast.ERROR");
      audioCacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderFilter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter audioCacheUpdaterFilter = 
        new IntentFilter("com.elnolor.arianag.AudioCacheUpdater.broadcast.SAVED");
      audioCacheUpdaterFilter.addAction("com.elnolor.arianag.AudioCacheUpdater.broadcast.CANCELLED");
      audioCacheUpdaterFilter.addAction("com.elnolor.arianag.AudioCacheUpdater.broadcast.ERROR");
      audioCacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, audioCacheUpdaterFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no late broadcast reaches the cache after it is cleared
    // below.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run before cache is set to null, because saveCurrentCache saves the cache field. The
    // cache object stays in the static table if it was put there.
    saveCurrentCache();
    if (cache != null) {
      cache.statusListener = null;
      cache.fileListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each action is handled in turn; an action not listed does nothing and still returns
    // START_NOT_STICKY.
    String action = intent.getAction();
    if (action.equals("com.elnolor.arianag.AudioCache.action.START")) {
      // 僅啟動服務，無需其他動作。
    } else if (action.equals("com.elnolor.arianag.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
      // An empty or missing FILENAME falls back to the current file.
      if ((filename == null || filename.length()==0) && 
            currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save goes ahead only when hasChangedSinceSave is true.
      boolean onlyIfChanged = intent.getBooleanExtra("com.elnolor.arianag.extra.ONLY_IF_CHANGED", false);
      boolean save = true;
      if (onlyIfChanged) {
        save = hasChangedSinceSave();
      }
      if (save) {
        startSaving(filename);
      }
    } else if (action.equals("com.elnolor.arianag.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
      if ((filename == null || filename.length()==0) && 
            currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadFile(filename);
    } else if (action.equals("com.elnolor.arianag.AudioCache.action.SET_ITEM")) {
      // 目前不處理此動作。
    } else if (action.equals("com.elnolor.arianag.AudioCache.action.DOWNLOAD")) {
      String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.elnolor.arianag.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.elnolor.arianag.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnolor.arianag.extra.AUTOPLAY_INTENT");
      download(fileUrl, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.elnolor.arianag.AudioCache.action.DELETE")) {
      String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
      deleteCachedFile(fileUrl);
    }
    // The system does not recreate the service after killing it unless new start intents are
    // waiting.
    return START_NOT_STICKY;
  }


  /**
   * Each FileDownloader event is applied to the current cache only when it was tagged with the
   * current filename or its URL is already in the current cache.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String audioCacheFilename = intent.getStringExtra("com.elnolor.arianag.extra.AUDIO_CACHE_FILENAME");
      // False when the download was started under another cache file, which happens when the file
      // was switched while the download ran.
      final boolean isCurrentCache = (audioCacheFilename != null && 
                                      audioCacheFilename.equals(currentFilename));
      if ("com.elnolor.arianag.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          // Checking contains also covers items that reached this cache by a merge after the
          // download started.
          if (isCurrentCache || cache.contains(fileUrl)) {
            String path = intent.getStringExtra("com.elnolor.arianag.extra.TO_PATH");
            cache.setStatus(fileUrl, CacheItem.Status.DOWNLOADING);
            // Also adds the URL to pendingDownloads, so later events for a download this service
            // did not start are counted too.
            markDownloading(fileUrl);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.elnolor.arianag.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.elnolor.arianag.extra.FROM_URI", fileUrl);
            downloadingIntent.putExtra("com.elnolor.arianag.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.elnolor.arianag.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (isCurrentCache || cache.contains(fileUrl)) {
            String path = intent.getStringExtra("com.elnolor.arianag.extra.TO_PATH");
            // Marks the item cached before setting DOWNLOADED.
            cache.setCached(fileUrl, true);
            cache.setStatus(fileUrl, CacheItem.Status.DOWNLOADED);
            boolean playerShouldPlay = intent.getBooleanExtra("com.elnolor.arianag.extra.AUTOPLAY", false);
            if (playerShouldPlay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnolor.arianag.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  // CanceledException is ignored, so a cancelled PendingIntent does not stop the
                  // rest of the bookkeeping.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException cx) {
                  // Ignore
                }
              }
            }
            // Read before the URL is removed from pendingDownloads, since isDownloading would be
            // false afterwards.
            boolean countedInDownloads = (isCurrentCache || isDownloading(fileUrl));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUrl);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fileUrl, path);
            // Example: with two active downloads, the first finish leaves 1 and the notification
            // stays; the second leaves 0, saves the cache and removes the notification.
            if (countedInDownloads) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // Can run even after the branch above when the URL was also in the current cache. All
          // original extras are forwarded, including AUTOPLAY, and the updater's result returns
          // through AudioCacheUpdaterReceiver.
          if (!isCurrentCache) {
            // 下載的項目屬於另一個快取檔，交由 AudioCacheUpdater 更新該檔。
            String path = intent.getStringExtra("com.elnolor.arianag.extra.TO_PATH");
            if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                fileUrl != null && fileUrl.length() > 0 && 
                path != null && path.length() > 0 
            ) {
              Intent updaterIntent = new Intent("com.elnolor.arianag.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.elnolor.arianag.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("com.elnolor.arianag.extra.KEY", fileUrl);
              updaterIntent.putExtra("com.elnolor.arianag.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
        return;
      }

      if ("com.elnolor.arianag.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
        // Cancellation marks the item CANCELLED, and the counters change only for counted
        // downloads.
        if (fileUrl != null && fileUrl.length() > 0) if (isCurrentCache || cache.contains(fileUrl)) {
          cache.setStatus(fileUrl, CacheItem.Status.CANCELLED);
          boolean countedInDownloads = (isCurrentCache || isDownloading(fileUrl));
          if (countedInDownloads) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUrl);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if ("com.elnolor.arianag.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (isCurrentCache || cache.contains(fileUrl)) {
            cache.setStatus(fileUrl, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.elnolor.arianag.extra.ERROR_MESSAGE");
            // A missing or empty message falls back to broadcastError, which sends an empty FILE.
            if (errorMessage != null && errorMessage.length()>0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.elnolor.arianag.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.elnolor.arianag.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.elnolor.arianag.extra.FILE", fileUrl);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            boolean countedInDownloads = (isCurrentCache || isDownloading(fileUrl));
            if (countedInDownloads) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fileUrl);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
        return;
      }

      if ("com.elnolor.arianag.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (isCurrentCache || cache.contains(fileUrl)) {
            // Both byte counts default to 0 and are cast to int for setProgress.
            long progress = intent.getLongExtra("com.elnolor.arianag.extra.PROGRESS_BYTES", 0);
            long max = intent.getLongExtra("com.elnolor.arianag.extra.TOTAL_BYTES", 0);
            String filename = intent.getStringExtra("com.elnolor.arianag.extra.TO_PATH");
            // 僅顯示路徑中的檔名部分。
            if (filename == null) {
              filename = "";
            } else {
              // Takes the text after the last '/', or after the last '\\' if there is no '/'.
              // Example: "dir/sub/a.mp3" becomes "a.mp3".
              int pos = filename.lastIndexOf('/');
              if (pos < 0) pos = filename.lastIndexOf('\\');
              if (pos >= 0) filename = filename.substring(pos+1);
            }
            Notification notification = createNotificationBuilder()
            .setContentText(filename)
            .setProgress((int)max, (int)progress, false)
            .build();
            // Using the same id as startForeground updates the foreground notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
        return;
      }
    }
  }

  /**
   * Results are matched against savingFilename, so a result for an older save that was replaced is
   * ignored. All three outcomes clear savingFilename and then start any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.elnolor.arianag.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR a later save
          // check still sees unsaved changes.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.elnolor.arianag.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.elnolor.arianag.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            //Initialize the queued loading if there is a pending filename!!
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
      if ("com.elnolor.arianag.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            //Initialize the queued loading if there is a pending filename!!
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
      if ("com.elnolor.arianag.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            //Initialize the queued loading if there is a pending filename!!
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Separates merge-loads, flagged MERGE_AND_DELETE by loadAndMerge, from ordinary loads started
   * by loadFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.elnolor.arianag.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        boolean merge = false;
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
          return;
        }
        boolean mergeAndDelete = 
          intent.getBooleanExtra("com.elnolor.arianag.extra.MERGE_AND_DELETE", false);
        // Example: with current "b", a merge-load of "a" moves the loaded items and the current
        // items into the map stored under "a", which then becomes the current cache. That map is
        // stored under "b", "a" is dropped from the table, and its disk file is deleted.
        if (mergeAndDelete) {
          if (filename.length() > 0 && !filename.equals(currentFilename)) {
            // 從磁碟載入快取內容，以後合併至目前已開啟的快取，並刪除磁碟快取檔。
            AudioCacheMap newCache = getCache(filename);
            if (newCache != null) {
              merge = true;
              newCache.fileListener = cacheMapListener;
              newCache.statusListener = statusListener;
              // 目前的快取檔若已由載入程序讀入、尚未切換，先併入它的紀錄，否則下面 putCache 會把它蓋掉。
              AudioCacheMap loaded = getCache(currentFilename);
              if (loaded != null && loaded != cache) {
                newCache.mergeFrom(loaded);
              }
              if (newCache != cache && cache != null) {
                newCache.mergeFrom(cache);
              }
              cache = newCache;
              // The merged map replaces whatever the table held under the current name.
              putCache(currentFilename, cache);
  
              // getFileStreamPath resolves the name inside the app's private files directory. The
              // delete result is not used.
              File file = getFileStreamPath(filename);
              final String path = file.getAbsolutePath();
              if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                  @Override
                  public void onDeleteResult(boolean success) {
                  }
                }).execute(path);
              }
              // The flag makes loadAndMerge skip this file from now on. Removing the table entry
              // leaves the merged data only under the current name.
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 && caches != null) {
                caches.remove(filename);
              }
            }
          }
          // LOADED is broadcast only when a merge actually happened, for example not when no map
          // was stored under the loaded name.
          if (merge) {
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          return;
        }
        // A plain load counts only if its file is still current; otherwise the result is ignored.
        // switchCache with merge set copies into the loaded map any items recorded in the
        // temporary cache while the load ran, provided the two are different objects.
        if (filename.equals(currentFilename)) {
          switchCache(filename, true);
          if (filename.equals(queuedFilename)) {
            //Clear the queued filename when the queued item was loaded.
            queuedFilename = "";
          }
          lastActivityTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          // loadingFilename is cleared only here, after a successful load of the current file.
          loadingFilename = "";
        }
        return;
      }
      if ("com.elnolor.arianag.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
        return;
      }
      if ("com.elnolor.arianag.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.elnolor.arianag.extra.MERGE_AND_DELETE", false);
        // A missing file during a merge-load only sets the not-found flag, without any broadcast.
        // A missing file for an ordinary load of the file in loadingFilename is reported as an
        // error.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }
      if ("com.elnolor.arianag.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.elnolor.arianag.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.elnolor.arianag.extra.MERGE_AND_DELETE", false);
        // Merge-load errors are silent. Only an ordinary load of the file in loadingFilename
        // broadcasts an error and clears that name.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }
    }
  }

  /**
   * Handles results for downloads whose entries belong to a cache file that is not current. The
   * URL comes in the KEY extra.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.elnolor.arianag.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.KEY");
        if (fileUrl != null && fileUrl.length() > 0) {
          String path = intent.getStringExtra("com.elnolor.arianag.extra.PATH");
          boolean playerShouldPlay = intent.getBooleanExtra("com.elnolor.arianag.extra.AUTOPLAY", false);
          if (playerShouldPlay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnolor.arianag.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException cx) {
                // Ignore
              }
            }
          }
          // DOWNLOADED is broadcast in both branches. The counters change only when the URL is in
          // pendingDownloads.
          boolean countedInDownloads = isDownloading(fileUrl);
          if (countedInDownloads) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUrl);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fileUrl, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fileUrl, path);
          }
        }
        return;
      }

      if ("com.elnolor.arianag.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancel and error results send no broadcast. They only remove a counted URL, lower the
        // count, and save and leave the foreground at zero.
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.KEY");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (isDownloading(fileUrl)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUrl);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if ("com.elnolor.arianag.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // Handled the same way as CANCELLED above.
        String fileUrl = intent.getStringExtra("com.elnolor.arianag.extra.KEY");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (isDownloading(fileUrl)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUrl);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}

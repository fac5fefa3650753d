/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * records progress as a status name in private shared preferences, and reports each outcome
 * through local broadcasts. LOAD reads a playlist file subject to an age limit, EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and SAVE
 * writes the current playlist to a file. The resulting playlist is kept in a static field, and the
 * static status queries read the same preference key the instance writes. CANCEL is handled in
 * onStartCommand on the main thread, so it reaches a loader or expander that is already running.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * The service will broadcast 'event' that the work is done.
 * 
 */
public class Audio485337_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; replaced after a successful load or expansion
	 * and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last status written to preferences; volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Once set by CANCEL it stays true for this instance, so a later LOAD or EXPAND handled by the
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so the main thread can flag the running loader or expander as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio485337_PlaylistManager() {
		super("Audio485337_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Queued intents only reach onHandleIntent after the current work finishes, so
		// cancellation must happen here to affect work in progress; the intent is still passed on
		// and later ignored.
		if (intent != null && "com.elnolor.arianag.Audio485337.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent,flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.elnolor.arianag.Audio485337.PlaylistManager.action.LOAD", null, context, Audio485337_PlaylistManager.class);
		intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist; an intent without this extra falls back to
		// one day instead.
		intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Works without a running instance because it reads the persisted status, giving UNKNOWN when
	 * none has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.elnolor.arianag.Audio485337.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.elnolor.arianag.Audio485337.PlaylistManager.";
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.elnolor.arianag.Audio485337.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when cancelled, on loader error, when stale, or on an exception; only the stale
	 * and exception cases change the status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();
			long age;
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasError()) {
				return null;
			}
			// With a one-day max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is stale;
			// a timestamp in the future gives a negative age and is stale too.
			age = now - loader.timestamp;
			// A max age of zero or less accepts a playlist of any age.
			if (maxAge > 0L && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or null or empty filename skips straight to ERROR_SAVING; success broadcasts
	 * PLAYLIST_SAVED and returns before the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the status field as it stands, so callers set the error status before calling;
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(android.content.ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING so a save in progress can finish;
		// otherwise a loading or saving loader is flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnolor.arianag.Audio485337.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; createLoadIntent sends zero, which
				// accepts any age.
				long maxAge = intent.getLongExtra("com.elnolor.arianag.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a CANCEL may arrive mid-load; cancellation is
				// reported as an error broadcast, not as not-loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The status extra tells receivers why nothing loaded, such as STALE or NOT_FOUND.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				
			} else if ("com.elnolor.arianag.Audio485337.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.elnolor.arianag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The four arrays are passed to expand in this order, so their
								// resource IDs must come in matching order.
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expander.options = playlist.options;
								newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Checked after expand returns because a CANCEL may arrive during expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(newPlaylist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
							return;
						}
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before broadcasting so receivers reading the current
							// playlist get the expanded one.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saves the expanded playlist; its SAVING then SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}

				} else {
					// There is no current playlist to expand, so no playlist ID can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elnolor.arianag.Audio485337.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A missing filename extra gives null, which savePlaylist reports as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME"));
			} else if ("com.elnolor.arianag.Audio485337.PlaylistManager.action.CANCEL".equals(action)) {
				//Do nothing, cancelling done in onStartCommand();
			}
		}
	}
}

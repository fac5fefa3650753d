/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress to other components. Outcomes go
 * out as local broadcasts. The static currentPlaylist holds the latest loaded or expanded
 * playlist, and EXPAND and SAVE work on it, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is caught in onStartCommand on the main thread, which flags cancellation, stops the
 * loader and expander, and stops the service.
 */
package com.elnolor.arianag;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485311_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Being static, the current playlist outlives each service instance and is shared with callers
   * of getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio485311_PlaylistManager()
  {
    super("Audio485311_PlaylistManager");
  }

  /**
   * The intent carries a max age of 0, which turns off the staleness check; onHandleIntent falls
   * back to one day only when the extra is absent.
   */
  static Intent createLoadIntent(final Context aContext, final String aName)
  {
    final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
        aContext, Audio485311_PlaylistManager.class);
    intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", aName);

    // 0 means support any age
    // 60 * 1000 is 1 minute
    // 60 * 60 * 1000 is 1 hour
    // 24 * 60 * 60 * 1000 is 1 day
    intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null when the load is cancelled, reports an error, is stale or throws. An error
   * reported without an exception sets no status here, so the caller's LOADING remains. For
   * example, a max age of 60000 and a timestamp 90000 ms old give STALE; a timestamp in the future
   * does too.
   */
  private Playlist loadPlaylist (String aFilename, final long aMaxAgeMillisecs)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        final long loadStartTime = System.currentTimeMillis();
        loader.open(this, aFilename);

        if (!loader.isCancelled()
            && (!loader.hasError()))
        {
          // Do not automatically load the current playlist if it is too old
          final long elapsedMilliseconds = loadStartTime - loader.timestamp;
          if ((aMaxAgeMillisecs > 0) && ((elapsedMilliseconds < 0) || (elapsedMilliseconds > aMaxAgeMillisecs))) 
          { 
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = loader.read(Audio485311_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before the PLAYLIST_LOADED broadcast is sent
            // by onHandleIntent.
            AudioService.playlistLoaded(result);
          }
        }
      }
      catch (final FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Gives UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException for
   * a stored name that matches no constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper aWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = aWrapper.getSharedPreferences("com.elnolor.arianag.Audio485311.PlaylistManager", Context.MODE_PRIVATE);

    if ((prefs != null) &&
        (prefs.contains("STATUS")))
    {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  public static String getActionPrefix()
  {
    return "com.elnolor.arianag.Audio485311.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist aPlaylist)
  {
    currentPlaylist = aPlaylist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
   * Otherwise SAVING is recorded before writing, and SAVED with a PLAYLIST_SAVED broadcast follows
   * on success.
   */
  private void savePlaylist(final Playlist aPlaylist, final String aFilename)
  {
    if ((aPlaylist == null) || (aFilename == null)  || ("".equals(aFilename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(aPlaylist);

      if (loader != null)
      {
        try
        {
          loader.save(this, aFilename);
          setStatus(PlaylistStatus.SAVED);

          // Notify any broadcast receivers
          final Intent intent = new Intent();
          intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", aFilename);
          broadcastManager.sendBroadcast(intent);
        }
        catch (final IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(aFilename, null);
        }
      }
    }
  }

  /**
   * commit writes synchronously on the worker thread, so the static helpers see the new status as
   * soon as this returns.
   */
  private void setStatus(final PlaylistStatus aStatus)
  {
    this.status = aStatus;
    final SharedPreferences prefs = getSharedPreferences("com.elnolor.arianag.Audio485311.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("STATUS", aStatus.name());
        ed.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name as the reason; the filename and playlist id are
   * added only when they are non-null.
   */
  private void broadcastError(final String aFilename, final String aPlaylistId)
  {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.STATUS", status.name());
    if (aFilename != null)
    {
      intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", aFilename);
    }
    if (aPlaylistId != null)
    {
      intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the stored status rather than the field, so they work without a reference
   * to the service instance.
   */
  static boolean isExpanding(ContextWrapper aContext)
  {
    return (PlaylistStatus.EXPANDING == readStatus(aContext));
  }

  static boolean isLoadingOrExpanding(ContextWrapper aContext)
  {
    final PlaylistStatus status = readStatus(aContext);
    return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
  }

  static boolean isSavingOrExpanding(ContextWrapper aContext)
  {
    final PlaylistStatus status = readStatus(aContext);
    return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Interrupt any unfinished work when the service is destroyed
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) &&
        (loader.isLoading() ||
        loader.isSaving()))
    {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if ((expander != null) &&
        (expander.isWaiting() ||
        expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent aWorkIntent)
  {
    if (aWorkIntent != null)
    {
      final String action = aWorkIntent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        // LOADING is stored first, so status readers see it while the file is read.
        setStatus(PlaylistStatus.LOADING);

        final String filename = aWorkIntent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = aWorkIntent.getLongExtra("com.elnolor.arianag.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((filename == null) ||
            ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Checked after loading, CANCELLED_LOADING replaces any status that loadPlaylist set.
          if (cancelled ||
              (loader != null
              && loader.isCancelled()) ||
              (expander != null
              && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // Notify any broadcast receivers if playlist was loaded successfully
          if (playlist != null)
          {
            if (playlist != null)
            {
              final Intent intent = new Intent();
              intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);

              // The static playlist is updated before the broadcast, so receivers can fetch it
              // with getCurrentPlaylist.
              currentPlaylist = playlist;

              intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
              intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(intent);
            }
          }
          else
          {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why, for example STALE, NOT_FOUND, ERROR_LOADING or a
            // leftover LOADING.
            intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Copying the static into a local keeps this expansion working on one playlist even if
        // setCurrentPlaylist runs meanwhile.
        final Playlist workPlaylist = currentPlaylist;

        if (workPlaylist != null)
        {
          // Keep a reference to the original playlist id
          final String originalPlaylistId = workPlaylist.id;

          // Get the resource IDs of the file URLs, titles, descriptions, and track types
          final int filesResId = aWorkIntent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = aWorkIntent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = aWorkIntent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = aWorkIntent.getIntExtra("com.elnolor.arianag.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          Playlist newPlaylist = null;

          final String filename = aWorkIntent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME");
          // Saving is skipped only for an empty filename. A null filename still reads the flag,
          // and savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = ("".equals(filename) ?
              false :
              aWorkIntent.getBooleanExtra("com.elnolor.arianag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, workPlaylist.id);
          }
          else if (workPlaylist != null)
          {
            final Resources resources = getResources();

            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(workPlaylist.id, workPlaylist.name);

              if (expander != null)
              {
                // Create the file URL array (file paths)
                final String[] filesStringArray = resources.getStringArray(filesResId);

                // Create the title array
                final String[] titlesStringArray = resources.getStringArray(titlesResId);

                // Create the description array
                final String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);

                // Create the tracks types array
                final String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);

                // Copy some of the original playlist's settings into the new one
                expander.description = workPlaylist.description;
                expander.artwork = workPlaylist.artwork;
                expander.options = workPlaylist.options;
                expander.category = workPlaylist.category;

                // Build the expanded playlist from the track arrays
                newPlaylist = expander.expand(filesStringArray, titlesStringArray,
                    descriptionsStringArray, trackTypesStringArray).getPlaylist();
              }
            }
          }

          // A cancel that arrives during expand throws away the result and reports the original
          // playlist id.
          if (expander != null && expander.isCancelled())
          {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // EXPANDED is stored and AudioService told before the broadcast; a requested save
            // afterwards moves the status on to SAVING and then SAVED or ERROR_SAVING.
            AudioService.playlistExpanded(newPlaylist);

            // Notify any broadcast receivers of the newly expanded playlist
            if (newPlaylist != null)
            {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = newPlaylist;

              expandedIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Save the new playlist if requested
            if (saveAfterExpanding)
            {
              savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, aWorkIntent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
      }
    }
  }

  @Override
  public int onStartCommand(Intent aWorkIntent, int someFlags, int aStartId)
  {
    if (aWorkIntent != null)
    {
      final String action = aWorkIntent.getAction();
      // CANCEL is handled here because onHandleIntent only runs queued intents after the current
      // one ends. The intent is still passed to super, so it also reaches onHandleIntent, whose
      // CANCEL branch does nothing.
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        
        // stopSelf leads to onDestroy, which cancels anything still unfinished.
        stopSelf();      
      }
    }
    return super.onStartCommand(aWorkIntent, someFlags, aStartId);
  }
}

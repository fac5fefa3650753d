/*
 * A started service driven by action intents: onStartCommand turns PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS into calls on one MediaPlayer and the held Playlist. Every state change is mirrored
 * into the playlist and broadcast locally as STATE_CHANGED. play builds a fresh player for each
 * track and prepares it asynchronously; onPrepared starts it, onCompletion advances or stops, and
 * onError reports the failure and stops. A PLAY for a playlist that is not yet held sends the
 * caller's load intent and parks the request. The playlist managers later hand the loaded playlist
 * over through the static runningService, and the parked track is then played on the main thread.
 */
package com.elnolor.arianag;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist's asset folder,
 * downloaded tracks from their cached file, other tracks from their address. It takes its commands
 * as intents and reports what it does in local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum State
  {
    Stopped, Preparing, Playing, Paused
  }

  private static final String ACTION = "com.elnolor.arianag.audio.action.";
  private static final String BROADCAST = "com.elnolor.arianag.broadcast.";
  private static final String EXTRA = "com.elnolor.arianag.extra.";

  /**
   * The running service, to which the playlist managers hand the playlists they load.
   */
  private static volatile AudioService runningService;

  /**
   * Where the next track to start begins, in milliseconds.
   */
  int startPosition;
  private boolean autoResume;
  private Playlist playlist;
  private MediaPlayer player;
  private State state = State.Stopped;
  private AudioItem currentItem;
  /**
   * True when the current track was given to the player by its address because no cached file
   * exists; assets and cached files leave it false.
   */
  private boolean streaming;
  /**
   * A PLAY for a playlist that this service does not hold waits here until it is loaded.
   */
  private String pendingPlaylistId;
  /**
   * The track index to play once the pending playlist arrives; it only has meaning while
   * pendingPlaylistId is not null.
   */
  private int pendingTrackIndex;
  private LocalBroadcastManager broadcastManager;
  /**
   * A handler on the main looper, used by handOver so that the playlist swap runs on the same
   * thread as onStartCommand.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Loading and expanding end the same way: the playlist is taken only if it is the one a parked
   * PLAY is waiting for.
   */
  static void playlistLoaded(Playlist aPlaylist)
  {
    handOver(aPlaylist);
  }

  static void playlistExpanded(Playlist aPlaylist)
  {
    handOver(aPlaylist);
  }

  /**
   * Called on a manager's worker thread; the playlist is taken on the main thread.
   */
  private static void handOver(final Playlist aPlaylist)
  {
    // runningService is read once into a local, so the posted runnable uses the instance that was
    // running at hand-over time.
    final AudioService service = runningService;
    if (service != null && aPlaylist != null)
    {
      service.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // A playlist whose id differs from the pending one, or that arrives with nothing
          // pending, is dropped. Under auto-resume, setPlaylist may start the playlist's current
          // track before play switches to the pending index.
          if (aPlaylist.id != null && aPlaylist.id.equals(service.pendingPlaylistId))
          {
            service.pendingPlaylistId = null;
            service.setPlaylist(aPlaylist);
            service.play(service.pendingTrackIndex);
          }
        }
      });
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    runningService = this;
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    // The field is cleared only if it still points to this instance, so an older instance's
    // teardown cannot clear a newer one.
    if (runningService == this)
    {
      runningService = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = (intent != null ? intent.getAction() : null);
    if (getPlayAction().equals(action))
    {
      // Without a TRACK_INDEX extra, PLAY uses the held playlist's current index, or 0 when no
      // playlist is held.
      int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
      String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      // Playback waits only when the request has both an id and a load intent and the held
      // playlist is missing or different. Without a load intent the request falls through and
      // plays from whatever playlist is held.
      if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
      {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // If the load intent was cancelled, the request is forgotten, so a later hand-over with
          // that id is ignored.
          pendingPlaylistId = null;
        }
      }
      else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(trackIndex)
          && AudioItem.areSame(playlist.getItem(trackIndex), currentItem))
      {
        // The paused player is reused only when the requested index is the playlist's current one
        // and its item still matches the loaded item; otherwise play builds a new player.
        player.start();
        setState(State.Playing);
      }
      else
      {
        play(trackIndex);
      }
    }
    else if (getPauseAction().equals(action))
    {
      // PAUSE in any other state, Preparing included, is ignored.
      if (state == State.Playing)
      {
        player.pause();
        setState(State.Paused);
      }
    }
    else if (getStopAction().equals(action))
    {
      stop();
    }
    else if (getNextAction().equals(action))
    {
      // The playlist decides whether a next track exists; when it returns false, nothing changes.
      if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
      {
        play(playlist.getCurrentIndex());
      }
    }
    else if (getPreviousAction().equals(action))
    {
      if (playlist != null && playlist.previous())
      {
        play(playlist.getCurrentIndex());
      }
    }
    // START_NOT_STICKY means that if the process is killed, the service is not restarted with a
    // null intent; onStartCommand still guards against one.
    return START_NOT_STICKY;
  }

  private void play(int aTrackIndex)
  {
    // When no playlist is held or getItem gives null, nothing changes, and the current player
    // keeps running.
    AudioItem item = (playlist != null ? playlist.getItem(aTrackIndex) : null);
    if (item == null)
    {
      return;
    }
    // The index becomes current before preparation, so NEXT, PREVIOUS and completion advance from
    // this track even if it fails to prepare.
    playlist.setCurrentIndex(aTrackIndex);
    // The old player is released before the new one is made, so at most one player is ever held.
    releasePlayer();
    currentItem = item;
    streaming = false;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      if (item.isAsset())
      {
        String folder = playlist.folder;
        // With folder "sounds" and uri "bell.mp3" the asset opened is sounds/bell.mp3; a null or
        // empty folder opens the uri from the asset root.
        AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // setDataSource leaves closing the descriptor to the caller, so it is closed here once the
        // player has it.
        descriptor.close();
      }
      else
      {
        // A non-null cached path means the track was downloaded, so the local file is played and
        // streaming stays false; otherwise the address goes to the player.
        String cachedPath = AudioCacheService.getCachedFilePath(item.uri);
        streaming = (cachedPath == null);
        player.setDataSource(streaming ? item.uri : cachedPath);
      }
      setState(State.Preparing);
      // Listeners get the title and the index while the player is still Preparing, before any
      // audio plays.
      sendLocalBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
      sendLocalBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", aTrackIndex));
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      e.printStackTrace();
      // Runtime errors from opening or setting the source end the same way as I/O errors: the
      // player is released and ERROR is broadcast.
      fail();
    }
  }

  private void stop()
  {
    releasePlayer();
    setState(State.Stopped);
    // stopSelf ends the started service; a bound client still keeps it alive until it unbinds.
    stopSelf();
  }

  /**
   * The player stops, and the listeners get the error after the stop so that it stays on screen.
   */
  private void fail()
  {
    releasePlayer();
    setState(State.Stopped);
    // play sets currentItem before building any player, so the title here names the track that
    // failed.
    sendLocalBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
        getString(R.string.error_unable_to_play, currentItem.title)));
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  private void setState(State aState)
  {
    state = aState;
    if (playlist != null)
    {
      // A state set while no playlist is held reaches only the broadcast.
      playlist.playerState = aState;
    }
    // PLAYER_TYPE is always 0 from this service.
    sendLocalBroadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", aState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", 0));
  }

  private void sendLocalBroadcast(Intent anIntent)
  {
    anIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(anIntent);
  }

  @Override
  public void onPrepared(MediaPlayer aPlayer)
  {
    // startPosition applies to a single preparation and is reset after the seek, so later tracks
    // start at 0.
    if (startPosition > 0)
    {
      aPlayer.seekTo(startPosition);
      startPosition = 0;
    }
    aPlayer.start();
    setState(State.Playing);
  }

  /**
   * Moves on by the repeat and shuffle modes; at the end of a list that does not repeat, stops.
   */
  @Override
  public void onCompletion(MediaPlayer aPlayer)
  {
    if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
    {
      play(playlist.getCurrentIndex());
    }
    else
    {
      // A null playlist also ends here and stops the service.
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer aPlayer, int aWhat, int anExtra)
  {
    fail();
    // Returning true marks the error as handled, so the player does not also call onCompletion.
    return true;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * With auto-resume on, a new playlist plays its current track from startPosition at once.
   */
  public void setPlaylist(Playlist aPlaylist)
  {
    playlist = aPlaylist;
    // A playlist set while Playing is only stored; the running track goes on until something calls
    // play.
    if (autoResume && playlist != null && state != State.Playing)
    {
      play(playlist.getCurrentIndex());
    }
  }

  public void setAutoResume(boolean anAutoResume)
  {
    autoResume = anAutoResume;
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public State getState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == State.Playing;
  }

  public boolean isPaused()
  {
    return state == State.Paused;
  }

  public boolean isStopped()
  {
    return state == State.Stopped;
  }

  /**
   * A prepared track, playing or paused.
   */
  public boolean isReady()
  {
    return state == State.Playing || state == State.Paused;
  }

  /**
   * Playing from an address rather than from a file on this device.
   */
  public boolean isStreaming()
  {
    return streaming && state != State.Stopped;
  }

  public int getCurrentPosition()
  {
    // Player values are read only in Playing or Paused; -1 means no prepared track.
    return (isReady() ? player.getCurrentPosition() : -1);
  }

  public int getDuration()
  {
    return (isReady() ? player.getDuration() : -1);
  }

  public void seekTo(int aPosition)
  {
    if (isReady())
    {
      player.seekTo(aPosition);
      // The broadcast carries the requested position and goes out right after seekTo is called,
      // not when the seek completes.
      sendLocalBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", aPosition));
    }
  }

  public String getNowPlayingText()
  {
    // Stopped reports an empty text even though currentItem still names the last track.
    return (currentItem != null && state != State.Stopped ? currentItem.title : "");
  }

  public Playlist.PlaylistMode getPlaylistMode()
  {
    // The defaults when no playlist is held are SEQUENTIAL here and OFF for the repeat mode.
    return (playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL);
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
  }

  public void setRepeatMode(Playlist.RepeatMode aRepeatMode)
  {
    // Without a playlist the new mode is dropped, not kept for the next one.
    if (playlist != null)
    {
      playlist.repeatMode = aRepeatMode;
    }
  }

  /**
   * These action strings are the ones onStartCommand compares against, so intents sent to this
   * service must use exactly them.
   */
  public String getPlayAction()
  {
    return ACTION + "PLAY";
  }

  public String getPauseAction()
  {
    return ACTION + "PAUSE";
  }

  public String getStopAction()
  {
    return ACTION + "STOP";
  }

  public String getNextAction()
  {
    return ACTION + "NEXT";
  }

  public String getPreviousAction()
  {
    return ACTION + "PREVIOUS";
  }
}

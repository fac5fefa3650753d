/*
 * Holds an ordered list of AudioItem tracks with a current index and play, repeat and update
 * modes, and walks it in sequential or shuffled order with next and previous. PlaylistLoader
 * writes a playlist to a private app file as JSON with a save time and reads it back in two steps,
 * open then read; both update a process-wide cached playlist. PlaylistExpander builds a playlist
 * from parallel string arrays of files, titles, descriptions and types, and expand first replaces
 * each podcast feed entry with one URL track per feed item that has an enclosure.
 */
package com.elnolor.arianag;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with its current track and play modes. A playlist is identified
 * by its asset folder, which is also where its asset tracks are found.
 */
public class Playlist
{
  public enum PlaylistMode
  {
    SEQUENTIAL, SHUFFLE
  }

  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum UpdateMode
  {
    AUTOMATIC
  }

  /**
   * MANUAL is a user's next or previous; AUTOMATIC is the end of a track.
   */
  public enum AdvanceMode
  {
    MANUAL, AUTOMATIC
  }

  /**
   * The playlist most recently read or saved by a PlaylistLoader.
   */
  private static volatile Playlist cachedPlaylist;

  public String id;
  public String name;
  public String folder;
  public String description;
  public String artwork;
  public String category;
  public String options;
  public String ownerClassName;
  public UpdateMode updateMode = UpdateMode.AUTOMATIC;
  public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.State playerState = AudioService.State.Stopped;
  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; build sets 0 for a non-empty list, and setCurrentIndex stores any
   * value unchecked, so readers go through isValidIndex or getItem.
   */
  private int currentIndex = -1;
  /**
   * The play order while shuffling: a permutation of the track indexes.
   */
  private int[] shuffleOrder;

  /**
   * Returns whatever the last successful PlaylistLoader.read or save left, or null before any; the
   * field is volatile, so a write made on a loader thread is seen by other threads.
   */
  static Playlist getCachedPlaylist()
  {
    return cachedPlaylist;
  }

  /**
   * A playlist is expandable when one of its tracks is a podcast feed.
   */
  static boolean isExpandable(Context aContext, int aTypesResId, int aFilesResId)
  {
    Resources resources = aContext.getResources();
    String[] types = resources.getStringArray(aTypesResId);
    // Only positions present in both the types and the files arrays are checked, so extra types
    // with no file never count.
    int count = Math.min(types.length, resources.getStringArray(aFilesResId).length);
    for (int i = 0; i < count; i++)
    {
      if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST)
      {
        return true;
      }
    }
    return false;
  }

  public int size()
  {
    return items.size();
  }

  public AudioItem getItem(int anIndex)
  {
    // Any index outside 0 to size minus one, including -1, gives null rather than an exception.
    return (isValidIndex(anIndex) ? items.get(anIndex) : null);
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int anIndex)
  {
    currentIndex = anIndex;
  }

  public boolean isValidIndex(int anIndex)
  {
    return anIndex >= 0 && anIndex < items.size();
  }

  public boolean isCurrentIndex(int anIndex)
  {
    return isValidIndex(anIndex) && anIndex == currentIndex;
  }

  /**
   * Returns the first match by AudioItem.areSame, or -1; indexOfUri below matches on the address
   * alone.
   */
  public int indexOf(AudioItem anItem)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (AudioItem.areSame(items.get(i), anItem))
      {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String aUri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).uri.equals(aUri))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The key of a track's record in the audio cache: its address.
   */
  public String getCacheKey(int anIndex)
  {
    AudioItem item = getItem(anIndex);
    return (item != null ? item.uri : null);
  }

  /**
   * Two playlists are the same list when they belong to the same screen, even when one of them
   * has been expanded or reloaded since.
   */
  public boolean isSameList(Playlist anOther)
  {
    // A playlist with a null id is never the same list as any other, not even itself.
    return anOther != null && id != null && id.equals(anOther.id);
  }

  /**
   * The same list with the same tracks in the same order.
   */
  public boolean isIdentical(Object anOther)
  {
    if (!(anOther instanceof Playlist) || !isSameList((Playlist) anOther))
    {
      return false;
    }
    Playlist other = (Playlist) anOther;
    if (other.size() != size())
    {
      return false;
    }
    // Tracks are compared position by position, so the same tracks in another order are not
    // identical.
    for (int i = 0; i < size(); i++)
    {
      if (!AudioItem.areSame(items.get(i), other.items.get(i)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Draws a new shuffle order that starts with the current track, so shuffling never jumps away
   * from what is playing.
   */
  public void shuffle()
  {
    // Every index except the current one is shuffled; for example, with four tracks and current
    // index 2, the result is 2 followed by a shuffle of 0, 1 and 3. With no valid current index,
    // all indexes are shuffled and none is put first.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
    {
      if (i != currentIndex)
      {
        order.add(i);
      }
    }
    Collections.shuffle(order);
    if (isValidIndex(currentIndex))
    {
      order.add(0, currentIndex);
    }
    shuffleOrder = new int[order.size()];
    for (int i = 0; i < shuffleOrder.length; i++)
    {
      shuffleOrder[i] = order.get(i);
    }
  }

  public boolean sharesShuffleOrder(Playlist anOther)
  {
    // Compares array contents; the result is false when this playlist has never shuffled, and true
    // only when the other holds the same permutation.
    return anOther != null && shuffleOrder != null && Arrays.equals(shuffleOrder, anOther.shuffleOrder);
  }

  /**
   * The track indexes in play order.
   */
  private int[] playOrder()
  {
    // In shuffle mode the stored order is reused until the track count changes, which keeps next
    // and previous consistent with each other; a missing or stale order is drawn anew around the
    // current track.
    if (playlistMode == PlaylistMode.SHUFFLE)
    {
      if (shuffleOrder == null || shuffleOrder.length != items.size())
      {
        shuffle();
      }
      return shuffleOrder;
    }
    int[] order = new int[items.size()];
    for (int i = 0; i < order.length; i++)
    {
      order[i] = i;
    }
    return order;
  }

  /**
   * Gives where the current track sits in the given order, or -1 when there is no current track;
   * next turns that -1 into the first position and previous into the last.
   */
  private int positionInOrder(int[] anOrder)
  {
    for (int i = 0; i < anOrder.length; i++)
    {
      if (anOrder[i] == currentIndex)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track in play order. At the end of a track, repeat one stays on it, and the
   * end of the list wraps only with repeat all. A user's next always wraps. Returns false when
   * there is no next track.
   */
  public boolean next(AdvanceMode aMode)
  {
    // With no tracks nothing moves and the current index is left as it was.
    if (items.isEmpty())
    {
      return false;
    }
    // Repeat one keeps the current index only at the end of a track; a user's next still moves on.
    if (aMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
    {
      return true;
    }
    int[] order = playOrder();
    // Example: a sequential order of three tracks with current index 2 gives position 3, which is
    // past the end, so an automatic advance stops unless repeat all is on, while a manual one
    // wraps to index 0.
    int position = positionInOrder(order) + 1;
    if (position >= order.length)
    {
      if (aMode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
      {
        return false;
      }
      position = 0;
    }
    currentIndex = order[position];
    return true;
  }

  /**
   * Moves to the previous track in play order, wrapping from the first to the last.
   */
  public boolean previous()
  {
    if (items.isEmpty())
    {
      return false;
    }
    int[] order = playOrder();
    // Example: current index 0 gives -1 and wraps to the last entry; no current index gives -2 and
    // also lands on the last entry.
    int position = positionInOrder(order) - 1;
    currentIndex = order[position >= 0 ? position : order.length - 1];
    return true;
  }

  JSONObject toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    // Android's JSONObject drops a key whose value is null, so null fields are left out here and
    // fromJson restores them as null through optString with a null default.
    json.put("id", id).put("name", name).put("folder", folder).put("description", description)
        .put("artwork", artwork).put("category", category).put("options", options)
        .put("ownerClassName", ownerClassName).put("updateMode", updateMode.name())
        .put("playlistMode", playlistMode.name()).put("repeatMode", repeatMode.name())
        .put("playerState", playerState.name()).put("currentIndex", currentIndex);
    // The shuffle order is saved only once one has been drawn, so a restored playlist keeps
    // playing in the same shuffled sequence.
    if (shuffleOrder != null)
    {
      JSONArray order = new JSONArray();
      for (int index : shuffleOrder)
      {
        order.put(index);
      }
      json.put("shuffleOrder", order);
    }
    JSONArray tracks = new JSONArray();
    for (AudioItem item : items)
    {
      // Each track is stored as its address, title, description, type name, album, artist and
      // year; a null value drops its key here too.
      tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
          .put("description", item.description).put("type", item.type.name())
          .put("album", item.album).put("artist", item.artist).put("year", item.year));
    }
    json.put("items", tracks);
    return json;
  }

  static Playlist fromJson(JSONObject aJson) throws JSONException
  {
    Playlist playlist = new Playlist();
    playlist.id = aJson.optString("id", null);
    playlist.name = aJson.optString("name", null);
    playlist.folder = aJson.optString("folder", null);
    playlist.description = aJson.optString("description", null);
    playlist.artwork = aJson.optString("artwork", null);
    playlist.category = aJson.optString("category", null);
    playlist.options = aJson.optString("options", null);
    playlist.ownerClassName = aJson.optString("ownerClassName", null);
    // The modes, the player state and the current index are required: a missing key throws
    // JSONException, which PlaylistLoader.read turns into an IOException.
    playlist.updateMode = UpdateMode.valueOf(aJson.getString("updateMode"));
    playlist.playlistMode = PlaylistMode.valueOf(aJson.getString("playlistMode"));
    playlist.repeatMode = RepeatMode.valueOf(aJson.getString("repeatMode"));
    playlist.playerState = AudioService.State.valueOf(aJson.getString("playerState"));
    playlist.currentIndex = aJson.getInt("currentIndex");
    // A file with no shuffle order leaves shuffleOrder null, so the first shuffled move draws a
    // new one.
    JSONArray order = aJson.optJSONArray("shuffleOrder");
    if (order != null)
    {
      playlist.shuffleOrder = new int[order.length()];
      for (int i = 0; i < order.length(); i++)
      {
        playlist.shuffleOrder[i] = order.getInt(i);
      }
    }
    JSONArray tracks = aJson.getJSONArray("items");
    for (int i = 0; i < tracks.length(); i++)
    {
      JSONObject track = tracks.getJSONObject(i);
      // Address and type are required; the text fields use optString without a default and so come
      // back as empty strings when absent.
      AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
          track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
      item.album = track.optString("album");
      item.artist = track.optString("artist");
      item.year = track.optString("year");
      playlist.items.add(item);
    }
    return playlist;
  }

  /**
   * Saves a playlist as JSON in the app's files, stamped with the time of saving, and reads it
   * back. open reads and checks the file and its time stamp; read then builds the playlist.
   */
  public static class PlaylistLoader
  {
    public enum State
    {
      WAITING, LOADING, SAVING, DONE, ERROR, CANCELLED
    }

    /**
     * Volatile so that another thread can set CANCELLED while open is reading; open checks it
     * between buffers.
     */
    public volatile State state = State.WAITING;
    /**
     * Save time in milliseconds since the epoch, set by save and by a successful open.
     */
    public long timestamp;
    private final Playlist playlist;
    /**
     * The parsed file, set by open and consumed by read, so read must follow a successful open.
     */
    private JSONObject json;

    public PlaylistLoader()
    {
      this(null);
    }

    public PlaylistLoader(Playlist aPlaylist)
    {
      playlist = aPlaylist;
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it can't be
     * read or is not a saved playlist.
     */
    public void open(Context aContext, String aFilename) throws IOException
    {
      state = State.LOADING;
      try (InputStream in = aContext.openFileInput(aFilename))
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Cancelling stops the read at the next buffer, and open then returns quietly with the
        // state left at CANCELLED and no file parsed.
        for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; )
        {
          bytes.write(buffer, 0, n);
        }
        if (state == State.CANCELLED)
        {
          return;
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // A file without a timestamp is treated as not a saved playlist.
        timestamp = json.getLong("timestamp");
      }
      catch (IOException | JSONException e)
      {
        state = State.ERROR;
        // FileNotFoundException and other read failures pass through unchanged; a JSON error is
        // wrapped with the file name.
        throw (e instanceof IOException ? (IOException) e : new IOException(aFilename + " is not a playlist", e));
      }
    }

    public Playlist read(Context aContext) throws IOException
    {
      try
      {
        Playlist result = fromJson(json.getJSONObject("playlist"));
        state = State.DONE;
        // Only a fully built playlist becomes the cached one; on error the cache keeps its earlier
        // value.
        cachedPlaylist = result;
        return result;
      }
      catch (JSONException e)
      {
        state = State.ERROR;
        throw new IOException("Unreadable playlist", e);
      }
    }

    public void save(Context aContext, String aFilename) throws IOException
    {
      state = State.SAVING;
      try (OutputStream out = aContext.openFileOutput(aFilename, Context.MODE_PRIVATE))
      {
        // The stamp is taken at save time and kept in the loader, so a caller can compare it with
        // the one a later open reads.
        timestamp = System.currentTimeMillis();
        JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
        out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        state = State.DONE;
        // The saved object itself is cached, not a playlist read back from the file.
        cachedPlaylist = playlist;
      }
      catch (IOException | JSONException e)
      {
        state = State.ERROR;
        throw (e instanceof IOException ? (IOException) e : new IOException("Unwritable playlist", e));
      }
    }

    public boolean isLoading()
    {
      return state == State.LOADING;
    }

    public boolean isSaving()
    {
      return state == State.SAVING;
    }

    public boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    public boolean hasError()
    {
      return state == State.ERROR;
    }
  }

  /**
   * Builds a playlist from the track arrays of a screen. build takes the entries as they are;
   * expand fetches every podcast feed and puts one track per feed item in its place.
   */
  public static class PlaylistExpander
  {
    private enum State
    {
      WAITING, RUNNING, DONE
    }

    /**
     * Becomes both the id and the asset folder of the built playlist.
     */
    public String path;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String description;
    public String artwork;
    public String category;
    public String options;
    private String name;
    private final List<AudioItem> entries = new ArrayList<>();
    /**
     * The volatile state and flag let another thread poll isRunning or call cancel while expand
     * runs on its own thread.
     */
    private volatile State state = State.WAITING;
    private volatile boolean cancelled;
    /**
     * Set only when expand finishes without a cancel or an error; build alone does not set it.
     */
    private Playlist result;

    public PlaylistExpander(Context aContext)
    {
    }

    /**
     * For a playlist that already exists; its id is its asset folder.
     */
    public PlaylistExpander(String anId, String aName)
    {
      path = anId;
      name = aName;
    }

    public PlaylistExpander fromResources(Context aContext, int aFilesResId, int aTitlesResId,
        int aDescriptionsResId, int aTypesResId)
    {
      Resources resources = aContext.getResources();
      addEntries(resources.getStringArray(aFilesResId), resources.getStringArray(aTitlesResId),
          resources.getStringArray(aDescriptionsResId), resources.getStringArray(aTypesResId));
      return this;
    }

    private void addEntries(String[] someFiles, String[] someTitles, String[] someDescriptions, String[] someTypes)
    {
      // The files array sets the entry count; a missing title or description becomes an empty
      // string.
      for (int i = 0; i < someFiles.length; i++)
      {
        entries.add(new AudioItem(someFiles[i], (i < someTitles.length ? someTitles[i] : ""),
            (i < someDescriptions.length ? someDescriptions[i] : ""), AudioItem.Type.fromName(someTypes[i])));
      }
    }

    /**
     * Each call makes a new Playlist holding the same AudioItem objects as the entries, with the
     * first track current, or none when the list is empty; the shuffle order stays unset.
     */
    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = path;
      playlist.folder = path;
      playlist.name = name;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.category = category;
      playlist.options = options;
      playlist.ownerClassName = ownerClassName;
      playlist.updateMode = updateMode;
      playlist.playlistMode = playlistMode;
      playlist.repeatMode = repeatMode;
      playlist.items.addAll(entries);
      playlist.currentIndex = (entries.isEmpty() ? -1 : 0);
      return playlist;
    }

    /**
     * Runs on the caller's thread. A feed that can't be fetched or read, or a cancel, leaves no
     * playlist behind.
     */
    public PlaylistExpander expand(String[] someFiles, String[] someTitles, String[] someDescriptions, String[] someTypes)
    {
      state = State.RUNNING;
      // These arrays are appended to any entries already added through fromResources.
      addEntries(someFiles, someTitles, someDescriptions, someTypes);
      List<AudioItem> expanded = new ArrayList<>();
      try
      {
        for (AudioItem entry : entries)
        {
          // A cancel returns without a result; the finally block still marks the run DONE.
          if (cancelled)
          {
            return this;
          }
          if (entry.type == AudioItem.Type.PODCAST)
          {
            // A podcast entry is replaced by its feed's tracks in feed order; for example, a feed
            // with three enclosure items turns one entry into three URL tracks.
            expanded.addAll(readFeed(entry.uri));
          }
          else
          {
            expanded.add(entry);
          }
        }
        if (!cancelled)
        {
          // Entries now hold the expanded tracks, so a later build gives the same expanded list.
          entries.clear();
          entries.addAll(expanded);
          result = build();
        }
      }
      catch (IOException | XmlPullParserException e)
      {
        // A failed feed ends the whole expansion, leaving the entries as they were and the result
        // unchanged.
        e.printStackTrace();
      }
      finally
      {
        state = State.DONE;
      }
      return this;
    }

    /**
     * One URL track per RSS item that has an enclosure.
     */
    private List<AudioItem> readFeed(String aFeedUrl) throws IOException, XmlPullParserException
    {
      List<AudioItem> tracks = new ArrayList<>();
      HttpURLConnection connection = (HttpURLConnection) new URL(aFeedUrl).openConnection();
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          throw new IOException(aFeedUrl + " answered " + connection.getResponseCode());
        }
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the feed itself.
        parser.setInput(connection.getInputStream(), null);
        // Title, text and enclosure describe the item being read and are reset at each item start
        // tag.
        String title = "", text = "", enclosure = null;
        StringBuilder content = new StringBuilder();
        boolean inItem = false;
        // A cancel stops parsing early, and expand then discards whatever was collected.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
        {
          if (event == XmlPullParser.START_TAG)
          {
            // Text is gathered from the last start tag on, so at a title or description end tag it
            // holds that element's text.
            content.setLength(0);
            if ("item".equals(parser.getName()))
            {
              inItem = true;
              title = "";
              text = "";
              enclosure = null;
            }
            else if (inItem && "enclosure".equals(parser.getName()))
            {
              // Only enclosure tags inside an item count; a later enclosure in the same item
              // replaces an earlier one.
              enclosure = parser.getAttributeValue(null, "url");
            }
          }
          else if (event == XmlPullParser.TEXT)
          {
            content.append(parser.getText());
          }
          else if (event == XmlPullParser.END_TAG && inItem)
          {
            // Title and description ends outside an item, such as the channel's own, never reach
            // here because of the inItem check.
            if ("title".equals(parser.getName()))
            {
              title = content.toString().trim();
            }
            else if ("description".equals(parser.getName()))
            {
              text = content.toString().trim();
            }
            else if ("item".equals(parser.getName()))
            {
              inItem = false;
              if (enclosure != null)
              {
                tracks.add(new AudioItem(enclosure, title, text, AudioItem.Type.URL));
              }
            }
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
      return tracks;
    }

    public PlaylistExpander cancel()
    {
      cancelled = true;
      return this;
    }

    public Playlist getPlaylist()
    {
      // Null after a cancel even when a result had been built earlier, and null while expand has
      // not finished or has failed.
      return (cancelled ? null : result);
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    public boolean isRunning()
    {
      return state == State.RUNNING;
    }

    public boolean isWaiting()
    {
      return state == State.WAITING;
    }
  }
}

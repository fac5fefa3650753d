/*
 * Describes one playlist track and carries it between components as a Parcelable. Two items count
 * as the same track through matches: same type, same uri and same title, with description and tags
 * ignored. The Type enum decides how a track is handled: only ASSET is read from the app's assets,
 * only URL can be cached, and only SHOUTCAST counts as a live stream.
 */
package com.elnolor.arianag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for an asset, and
 * an address for every other type.
 */
public class AudioItem implements Parcelable
{
  /**
   * The track types of the playlist arrays, written there in lower case.
   */
  public enum Type
  {
    ASSET, URL, SHOUTCAST, PODCAST;

    /**
     * A Shoutcast stream never ends, so it can't be downloaded or used as a sound.
     */
    public boolean isLiveStream()
    {
      return this == SHOUTCAST;
    }

    static Type fromName(String aName)
    {
      // Trimming and upper-casing with the root locale turns " podcast " into PODCAST whatever the
      // device language is; an unknown name throws IllegalArgumentException from valueOf.
      return valueOf(aName.trim().toUpperCase(Locale.ROOT));
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public String uri;
  public String title;
  public String description;
  public Type type;
  public String album = "";
  public String artist = "";
  public String year = "";

  public AudioItem(String aUri, String aTitle, String aDescription, Type aType)
  {
    uri = aUri;
    title = aTitle;
    description = aDescription;
    type = aType;
  }

  /**
   * An item that matches no track of any playlist.
   */
  static AudioItem empty()
  {
    return EMPTY;
  }

  static boolean areSame(AudioItem anItem, AudioItem anOther)
  {
    // Two nulls count as the same; a null and a non-null never do, whichever side is null.
    return (anItem == null ? anOther == null : anItem.matches(anOther));
  }

  boolean matches(AudioItem anOther)
  {
    // A null uri never matches, not even another null uri, while two null titles do match.
    return anOther != null && type == anOther.type && uri != null && uri.equals(anOther.uri)
        && (title == null ? anOther.title == null : title.equals(anOther.title));
  }

  boolean isAsset()
  {
    return type == Type.ASSET;
  }

  boolean isUrl()
  {
    // Every non-asset type, SHOUTCAST and PODCAST included, is opened by its address.
    return type != Type.ASSET;
  }

  /**
   * Only a remote file can be downloaded to the cache.
   */
  boolean isCacheable()
  {
    return type == Type.URL;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel aParcel, int someFlags)
  {
    // The field order here must match createFromParcel exactly. type is written by name so that it
    // comes back through valueOf.
    aParcel.writeString(uri);
    aParcel.writeString(title);
    aParcel.writeString(description);
    aParcel.writeString(type.name());
    aParcel.writeString(album);
    aParcel.writeString(artist);
    aParcel.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel aParcel)
    {
      AudioItem item = new AudioItem(aParcel.readString(), aParcel.readString(), aParcel.readString(),
          Type.valueOf(aParcel.readString()));
      item.album = aParcel.readString();
      item.artist = aParcel.readString();
      item.year = aParcel.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int aSize)
    {
      return new AudioItem[aSize];
    }
  };
}

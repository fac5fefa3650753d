/*
 * Binds each track of the playlist to a row inflated from the given layout, showing its title in
 * bold on a highlight colour when it is the current track. Row taps and context-menu creation are
 * forwarded to the listeners with the row's adapter position. A null playlist shows no rows, and
 * setPlaylist redraws every row.
 */
package com.elnolor.arianag;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's titles, one row a track, with the current track marked. A tap plays a row and
 * a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
  public interface OnTrackClickListener
  {
    void onTrackClicked(int trackIndex);
  }

  public interface OnTrackContextMenuListener
  {
    void onCreateTrackMenu(ContextMenu menu, int trackIndex);
  }

  private final Context context;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener menuListener;
  private final int rowLayoutId;
  private Playlist playlist;

  public PlaylistAdapter(Context aContext, OnTrackClickListener aClickListener,
      OnTrackContextMenuListener aMenuListener, Playlist aPlaylist, int aRowLayoutId)
  {
    context = aContext;
    clickListener = aClickListener;
    menuListener = aMenuListener;
    playlist = aPlaylist;
    rowLayoutId = aRowLayoutId;
  }

  public void setPlaylist(Playlist aPlaylist)
  {
    playlist = aPlaylist;
    notifyDataSetChanged();
  }

  public Object getItem(int aPosition)
  {
    return (playlist != null ? playlist.getItem(aPosition) : null);
  }

  @Override
  public int getItemCount()
  {
    // Zero rows for a null playlist is what keeps onBindViewHolder from ever reading one.
    return (playlist != null ? playlist.size() : 0);
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup aParent, int aViewType)
  {
    // Listeners are attached once per holder and read its position at event time, so recycled rows
    // report the track they currently show.
    final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, aParent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View aView)
      {
        // getAdapterPosition is RecyclerView.NO_POSITION, -1, while the row has no bound position,
        // and that value is passed on unchanged.
        clickListener.onTrackClicked(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo anInfo)
      {
        menuListener.onCreateTrackMenu(aMenu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(TrackHolder aHolder, int aPosition)
  {
    AudioItem item = playlist.getItem(aPosition);
    boolean current = playlist.isCurrentIndex(aPosition);
    aHolder.title.setText(item.title);
    // Both branches set the style and the background because rows are recycled, and a row that was
    // once current would otherwise stay marked; colour 0 is fully transparent.
    aHolder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    aHolder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
  }

  static class TrackHolder extends RecyclerView.ViewHolder
  {
    final TextView title;

    TrackHolder(View aView)
    {
      super(aView);
      title = aView.findViewById(R.id.title_text);
    }
  }
}

/*
 * Rows are read straight from the Playlist held, so count and text follow that object; setPlaylist
 * swaps it and redraws all rows. Each RowHolder listens to its own row and forwards the row's
 * current adapter position to the click or menu listener, either of which may be null.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's RecyclerView, one row layout per screen
 * (audio_list_row_audio3764NN, with R.id.row_title and R.id.row_description). The current track's
 * row is activated. A tap calls onItemClick, a long press builds the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; the list then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemMenuListener menuListener,
                           final Playlist playlist, final int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh, since the new list may differ in size, tracks and current track.
        notifyDataSetChanged();
    }

    /** The track at this position, or null when there is none. */
    public AudioItem getItem(final int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // The parent gives the row layout's params their meaning; false leaves adding the row to
        // RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position)
    {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Null when the row layout has no R.id.row_description; such rows show the title only.
        if (holder.description != null)
        {
            final String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description is GONE, so the row takes no room for it.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Only the playlist's current track is activated; with no current track (-1) none is. Rows
        // keep this state until rebound, so a change of current track needs a notify to show.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    public final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(final View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v)
        {
            // Taken at tap time, not at bind time, so it follows later inserts and moves;
            // NO_POSITION, such as for a row being removed, drops the tap.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
        {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null)
            {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}

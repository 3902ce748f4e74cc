/*
 * Binds a possibly null Playlist to RecyclerView rows: the row count and each row's track come
 * from the playlist, and a row is activated when its index is the playlist's current one. Each
 * RowHolder listens for clicks and context menus on its own row and passes its adapter position to
 * the listeners given to the constructor. setPlaylist swaps the list and rebinds every row.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (a layout holding the TextView row_title), with the
 * current track activated. A tap and a row's context menu go to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Null means an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist (or the same one after its current track changed).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row rather than a range, which is also what moves the activated mark when
        // only the current track changed.
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row layout without row_title leaves title null, and then only the activated state is
        // set.
        if (holder.title != null && item != null) {
            // A null or empty title falls back to the URI: title "" with uri "beep.mp3" shows
            // "beep.mp3".
            holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter's data
                // is changing; it is passed on unchecked here and in the context menu.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

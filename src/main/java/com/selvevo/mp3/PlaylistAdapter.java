/*
 * Binds a Playlist to a RecyclerView. The row count and each row's texts are read from whichever
 * playlist is held now, and setPlaylist swaps it. Each RowHolder wires its row's tap and
 * context-menu callbacks to the two listeners given at construction. It passes the holder's
 * current adapter position, not the one it was bound at. Selection is worked out again on every
 * bind from the playlist's cursor and playback state.
 */
package com.selvevo.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the given layout (title and description). A tap and a
 * long-press (context menu) are passed on with the row's position; the row of the track being
 * played (or prepared, or paused) is shown selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; while it is null the adapter reports no rows and
     * getItem returns null.
     */
    private Playlist playlist;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and in which index is
        // current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Playlist.getItem returns null for any index outside 0..size-1, so an out-of-range
        // position also gives null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item shows empty text instead of throwing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        AudioService.PlaybackState state = playlist.playbackState;
        // A row is selected only when it is the cursor and the state is neither null nor Stopped.
        // A paused track stays highlighted, and a cursor of -1 matches no row.
        holder.itemView.setSelected(position == playlist.getCurrentIndex()
                && state != null && state != AudioService.PlaybackState.Stopped);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
            // pending; the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

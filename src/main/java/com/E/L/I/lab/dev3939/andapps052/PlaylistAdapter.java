/*
 * Binds each track of the current Playlist to a row inflated from the layout id given at
 * construction, and forwards taps and context-menu requests to the screen's listeners by adapter
 * position. setPlaylist swaps the list and rebinds every row; a null playlist shows no rows.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks, one row each, with a mark on the current track that tells its play
 * state. A tap and a long press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at this position, or null. */
    public AudioItem getItem(int position) {
        // Guards both a null playlist and a position outside it, so callers get null instead of an
        // exception.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // item is not null-checked: RecyclerView binds only positions below getItemCount, which
        // this adapter takes from the same playlist.
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is set to GONE, so it takes no space in the row.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // The current row is highlighted; its mark shows whether the track plays or is paused.
        boolean current = playlist.getCurrentIndex() == position;
        // Non-current rows get no state, so their mark is always hidden.
        AudioService.PlayerState state = current ? playlist.playerState : null;
        holder.itemView.setActivated(current);
        // INVISIBLE keeps the mark's space in the layout; e.g. the current row while Paused shows
        // the pause icon, any other visible state the play icon, and Stopped hides it.
        holder.state.setVisibility(state == null || state == AudioService.PlayerState.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * Looks up the three views once per row and registers itself as the row's click and
     * context-menu listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the data changes before the
            // next layout, and that value is passed on as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

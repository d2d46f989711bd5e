/*
 * Feeds a RecyclerView from a Playlist, one playlist_row per track. onCreateViewHolder inflates
 * the row and attaches click and context-menu handlers once per holder. onBindViewHolder fills in
 * the title, marks the current track, and stores the row's position in the holder. The handlers
 * read that stored position when the event fires, so the listeners get the track the row shows
 * now, not the one it was created for. setPlaylist swaps the data and forces a full rebind, and a
 * null playlist shows no rows.
 */
package com.fenridor.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track showing its title. The playlist's current track is shown activated
 * (highlighted) and bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told which row was tapped, by its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the long-press menu for the row at the given position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Read on every bind and count, so assigning this directly instead of through setPlaylist
     * leaves rows already on screen unrefreshed.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The count, titles and current track may all have changed, so every row is rebound rather
        // than updated piecemeal.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the holder's first bind this is NO_POSITION, and that value would be
                // passed on as it is.
                clickListener.onItemClick(holder.position);
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Computed once because both the typeface and the activated state depend on it.
        boolean current = playlist.isCurrent(position);

        // Has to be written on every bind because a recycled holder comes back for a different
        // position.
        holder.position = position;
        holder.title.setText(playlist.getItem(position).title);
        // A null family keeps the view's default typeface and changes only its style. Both
        // branches set a style so that a recycled row that was once current loses its bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        // Zero rows while there is no playlist, so onBindViewHolder never reaches a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Keeps the title view found once at creation, plus the position written by onBindViewHolder
     * for the handlers to read.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView title;

        // The adapter position this row was last bound to
        int position = RecyclerView.NO_POSITION;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_row_title);
        }
    }
}

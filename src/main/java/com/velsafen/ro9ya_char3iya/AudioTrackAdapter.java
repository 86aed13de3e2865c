/*
 * Binds each track of a Playlist to a row with a title and a state icon, and passes row taps and
 * context-menu creation to the two listeners along with the row's adapter position. The playlist
 * is the only source of rows: getItemCount and onBindViewHolder both read it, and setPlaylist
 * swaps it and rebinds every row. The state icon follows the playlist's current index and its
 * playerState, so after either one changes, the owner has to notify the adapter before the rows
 * update.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one row a track, the current track marked as playing or paused. A tap and a
 * long press go to the listeners.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    /**
     * May be null, in which case getItemCount reports 0 rows, so onBindViewHolder is never reached
     * without a playlist.
     */
    Playlist playlist;

    public AudioTrackAdapter(Context context, OnItemClickListener clickListener,
            OnCreateItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length and in its current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // An index out of range gives a null item, which shows an empty title rather than
        // throwing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Only the current row gets an icon: a play arrow while Playing, a pause sign while
        // Paused. In any other state, such as Stopped, the current row also has no icon.
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.State.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.State.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            // Clearing the icon matters because holders are recycled, and a row that once showed
            // the icon would otherwise keep it.
            holder.state.setImageDrawable(null);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_title);
            state = (ImageView) itemView.findViewById(R.id.track_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) while a change is pending,
            // and it is passed on unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

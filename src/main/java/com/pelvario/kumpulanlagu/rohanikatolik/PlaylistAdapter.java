/*
 * Binds a Playlist to RecyclerView rows and passes taps and context-menu requests to listeners as
 * positions. Each holder stores the position it was last bound to. The click and menu callbacks
 * are set once per holder and read that field when the event fires, so a recycled row reports its
 * new position. The current-track look is applied only during binding, so after moving the cursor
 * the caller must call setPlaylist or a notify method.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, with its title and description. The current track is shown
 * selected, with a bold title. A tap plays the row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * Either listener may be null, and playlist may be null until setPlaylist is called.
     * rowLayoutRes is the layout inflated for every row.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes which row shows as current.
        notifyDataSetChanged();
    }

    /**
     * @return the AudioItem at position, or null without a playlist or for a bad position
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, because the RecyclerView adds the row itself.
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // A row that was never bound reports NO_POSITION here.
                    clickListener.onTrackClick(holder.position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, holder.position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Stored first so that the listeners made in onCreateViewHolder report this position.
        holder.position = position;
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        // Both selected and activated are set, so a row background tied to either state marks the
        // current track.
        holder.itemView.setSelected(current);
        holder.itemView.setActivated(current);
        // findViewById gives null when the row layout lacks the id, so each view is optional.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A missing or empty description is set to GONE so it takes no space in the row.
            holder.description.setVisibility(description == null || description.isEmpty()
                    ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps the row's views and the position it was last bound to.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * NO_POSITION until the first bind.
         */
        int position = RecyclerView.NO_POSITION;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_title_row);
            description = (TextView) itemView.findViewById(R.id.track_description_row);
        }
    }
}

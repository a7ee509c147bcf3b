/*
 * Binds a Playlist to RecyclerView rows, reading the tracks and the current index from it at bind
 * time rather than keeping its own copy. Listeners are attached once per holder when it is created
 * and look up the row's position only when the event happens, so a recycled holder needs no
 * rewiring. Replacing the playlist rebinds every row.
 */
package clar.celtic.luna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: one per track, inflated from the given layout, showing the title and the
 * description, with the now-playing mark on the playlist's current track. A tap reports the row
 * to the OnItemClickListener; a long press builds the row's context menu through the
 * OnItemContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * May be null, in which case no rows are shown.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of that row, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(layoutRes, parent, false));
        // getAdapterPosition is read at tap time because this holder is reused for other rows.
        // During a removal it can be RecyclerView.NO_POSITION (-1), which is passed on to the
        // click listener as is.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The context menu is filled only for a row with a valid position.
                if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Every view is set on each bind, because a recycled holder still shows the previous row's
        // values.
        if (holder.title != null) holder.title.setText(item != null ? item.title : "");
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty description is GONE, so the row closes up.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // For example, with track 3 current, row 3 is activated and shows the mark; when its
        // holder is rebound to row 4, both are cleared again.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // setActivated lets the layout's state drawables show the current row.
        holder.itemView.setActivated(current);
        // INVISIBLE rather than GONE keeps the mark's space in every row.
        if (holder.nowPlaying != null) holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        /**
         * Views are looked up once per holder. Any of them may be absent from the layout, which
         * onBindViewHolder allows for.
         */
        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
        }
    }
}

package com.pelberix.soundeffects;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track from the screen's row layout, with the current
 * track marked. A tap goes to the ItemClickListener; a long press builds the row's context menu
 * from the ItemContextMenuListener's items plus the cache and playback actions (groups 11-19)
 * that the screens' onContextItemSelected handles, each with the row position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /** The AudioItem at position, or null outside the list. */
    public Object getItem(int position) {
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                final int position = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, position);
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = (AudioItem) this.getItem(position);
        final boolean current = this.playlist != null && this.playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Downloads (11 and play, 12, 13 cancel, 19 delete) are offered for cacheable tracks that are
     * not live streams. The current track gets pause (16) while it plays or resume (15) while
     * paused, and stop (17) and rewind (18); every other row gets play (14).
     */
    private void addRowActions(ContextMenu menu, int position) {
        final AudioItem item = (AudioItem) this.getItem(position);
        if (item == null) {
            return;
        }
        if (this.playlist.isCurrentIndex(position) && this.playlist.playerState != AudioService.PlaybackState.Stopped) {
            if (this.playlist.playerState == AudioService.PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.row_menu_resume);
            }
            else {
                menu.add(16, position, 0, R.string.row_menu_pause);
            }
            menu.add(17, position, 0, R.string.row_menu_stop);
            menu.add(18, position, 0, R.string.row_menu_rewind);
        }
        else {
            menu.add(14, position, 0, R.string.row_menu_play);
        }
        if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.row_menu_download_and_play);
            menu.add(12, position, 0, R.string.row_menu_download);
            menu.add(13, position, 0, R.string.row_menu_cancel_download);
            menu.add(19, position, 0, R.string.row_menu_delete_download);
        }
    }
}

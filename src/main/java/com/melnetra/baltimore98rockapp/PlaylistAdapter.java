/*
 * Adapts a possibly null Playlist to RecyclerView rows and redraws them as cache or playback state
 * changes. Each bind reads the row's cache entry from the map AudioCacheService keeps under
 * CACHE_FILE, and reads the current index and player state from the playlist. A local broadcast
 * receiver is registered while the adapter is attached to a RecyclerView, and every
 * CACHE_STATUS_CHANGE rebinds all rows. Taps and long presses pass the row's live adapter position
 * to the screen's listeners, and addTrackEntries then appends the adapter's own menu entries.
 */
package com.melnetra.baltimore98rockapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist. A row (layout given by the screen, with the ids row_title,
 * row_description, row_state and row_progress) shows its track's title, description and play or
 * cache state; a tap plays it; a long press opens its context menu: the screen's entries, then the
 * offline and playback entries (groups 11-19) the screens' onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Name of the cache map that getCacheItem looks up; SetRingtoneService reads the same map by
     * the same literal name.
     */
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Action the receiver listens for; any broadcast with it rebinds every row.
     */
    static final String CACHE_STATUS_CHANGE = "com.melnetra.baltimore98rockapp.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Receives holder.getAdapterPosition() at tap time, which is RecyclerView.NO_POSITION when the
     * row has no current position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter appends its own entries, so the screen's entries come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row, so it must hold the four ids that onBindViewHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null, and then getItem returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    /** Redraws the rows when a download or playback changes a track's cache state. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The intent is not read, so every row is rebound and re-reads its cache state from
            // the map.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds everything, since the count and every position may differ in the new list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registered on attach and unregistered on detach, so the receiver only runs while a
        // RecyclerView shows this adapter.
        IntentFilter filter = new IntentFilter(CACHE_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; row views are
        // looked up again on each bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens rather than captured here, because
                    // the holder is reused for other positions.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                if (menuListener != null) {
                    menuListener.onCreateContextMenu(menu, position);
                }
                // Runs each time the menu opens, so the entries match the cache and play state at
                // that moment.
                addTrackEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        AudioItem item = getItem(position);
        // Whether this is the current row decides both the bold title and the play or pause icon.
        boolean current = playlist.getCurrentIndex() == position;
        TextView title = (TextView) row.findViewById(R.id.row_title);
        title.setText(item != null ? item.title : "");
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.row_description)).setText(item != null ? item.description : "");
        CacheItem cacheItem = getCacheItem(item);
        // An icon of 0 clears the image. Playback state outranks cache state, so a cached current
        // track that is paused shows the pause icon and not the download-done icon.
        int icon = 0;
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            icon = android.R.drawable.ic_media_play;
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            icon = android.R.drawable.ic_media_pause;
        } else if (cacheItem.cached) {
            icon = android.R.drawable.stat_sys_download_done;
        }
        ((ImageView) row.findViewById(R.id.row_state)).setImageResource(icon);
        // A spinner is shown for QUEUED as well as DOWNLOADING.
        row.findViewById(R.id.row_progress).setVisibility(isDownloading(cacheItem) ? View.VISIBLE : View.GONE);
    }

    /**
     * Groups 11-19, with the track's position as item id: download (and play), cancel, play, pause,
     * stop, play from the start (resets the stored position) and delete, as the row's cache and play
     * state allow.
     */
    void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Download, restart and delete entries are offered only for cacheable tracks from a source
        // that isn't live.
        boolean offline = item.isCacheable() && !item.source.isLive();
        CacheItem cacheItem = getCacheItem(item);
        boolean current = playlist.isCurrentIndex(position);
        // Rows other than the current one count as Stopped, so they get Play (group 14) and no
        // Stop.
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // A track that is downloading or queued gets only Cancel, one not yet cached gets both
        // download entries, and a cached one gets neither here.
        if (offline && isDownloading(cacheItem)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (offline && !cacheItem.cached) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // For example, the current row when paused gets groups 15 and 17, and when playing it gets
        // 16 and 17.
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // For example, a track that isn't current and has progress 0 gets no restart entry, but
        // the same track with progress 40 does.
        if (offline && (cacheItem.progress > 0 || state != AudioService.PlaybackState.Stopped)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (offline && cacheItem.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // Falls back to CacheItem.createEmpty() when there is no map or no item, so callers can
        // read its fields directly.
        return map != null && item != null ? map.getItem(item.uri) : CacheItem.createEmpty();
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        // A queued track counts as downloading, both for the spinner and for the Cancel entry.
        return cacheItem.state == CacheItem.CacheState.DOWNLOADING || cacheItem.state == CacheItem.CacheState.QUEUED;
    }
}

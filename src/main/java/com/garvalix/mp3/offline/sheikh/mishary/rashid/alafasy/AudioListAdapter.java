/*
 * Binds a Playlist's tracks to RecyclerView rows and keeps each row's status line current. A row's
 * status comes from one of two sources, in order. The first is the playlist's playbackState, when
 * the row is the list's current index. The second is the track's entry in AudioCacheService's map
 * for AudioService.CACHE_FILENAME. Every row is rebound on setPlaylist and on any cache broadcast
 * that arrives while the adapter is attached. Row holders look up their position only when a click
 * or long press happens.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

// Row layouts (audio_list_row_audio449029, audio_list_row_audio455942) need the view ids
// row_title, row_description and row_status (TextViews).

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a Playlist: title, description, and the track's playing or cache state.
 * A tap plays the row through OnRowClickListener. A long press builds the row's context menu: the
 * screen's entries through OnRowContextMenuListener, then the play and cache actions the row's
 * state allows (groups 11 to 19, item id = row); the chosen item reaches the screen's
 * onContextItemSelected. The cache state is read from AudioCacheService's current map, and the
 * rows are redrawn on its broadcasts.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used to inflate rows, load status strings and register the cache receiver.
     */
    private final Context context;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount is 0 and getItem returns null.
     */
    private Playlist playlist;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache event doesn't say which row changed here, so all rows are redrawn.
            notifyDataSetChanged();
        }
    };

    public AudioListAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** the AudioItem of a row, or null */
    public Object getItem(int position) {
        // Checks the index as well, since getAdapterPosition can give NO_POSITION (-1) while the
        // layout changes.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registered only while attached. The actions use the AudioCache broadcast prefix, and the
        // DEFAULT category lets broadcasts that add it match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Unregisters on detach so the receiver doesn't outlive the list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // With no track the row shows blank text and a hidden status.
        AudioItem track = (AudioItem) getItem(position);
        holder.title.setText(track != null ? track.title : "");
        holder.description.setText(track != null ? track.description : "");
        // 0 means no status; the view is then GONE, so the row keeps no empty line.
        int status = track != null ? getStatusTextId(position, track) : 0;
        holder.status.setText(status != 0 ? context.getString(status) : "");
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    /** the row's cache entry in the current cache, or an empty one */
    private static CacheItem getCacheItem(AudioItem track) {
        // Always the map for AudioService.CACHE_FILENAME, the same map AudioService plays cached
        // files from; with no map registered, the row gets an empty entry.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
        return cache != null ? cache.getItem(track.uri) : CacheItem.empty();
    }

    /** the player's state when the row is the list's current track, else null */
    private AudioService.PlaybackState getPlayingState(int position) {
        // Stopped counts as not playing, so a stopped current row falls through to its cache
        // status.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        return state != AudioService.PlaybackState.Stopped ? state : null;
    }

    private int getStatusTextId(int position, AudioItem track) {
        AudioService.PlaybackState state = getPlayingState(position);
        if (state != null) {
            // Paused and Preparing get their own texts; any other non-null state shows as playing.
            return state == AudioService.PlaybackState.Paused ? R.string.row_status_paused
                    : state == AudioService.PlaybackState.Preparing ? R.string.row_status_preparing
                    : R.string.row_status_playing;
        }
        // Cache status is used only when the row isn't the playing one.
        CacheItem cached = getCacheItem(track);
        switch (cached.state) {
            case QUEUED:
                return R.string.row_status_queued;
            case DOWNLOADING:
                return R.string.row_status_downloading;
            case ERROR:
                return R.string.row_status_download_failed;
            default:
                // Other states show saved only when the entry's saved flag is set; e.g. DOWNLOADED
                // with saved false shows no status.
                return cached.saved ? R.string.row_status_saved : 0;
        }
    }

    /** adds the play and cache actions that the row's state allows */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem track = (AudioItem) getItem(position);
        // A row with no track at its position gets only the screen's entries.
        if (track == null) {
            return;
        }
        CacheItem cached = getCacheItem(track);
        AudioService.PlaybackState state = getPlayingState(position);
        // The group id encodes the action (14 play, 15 resume, 16 pause) and the item id is the
        // row, so onContextItemSelected can tell action and row apart.
        if (state == null) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop is offered only for the current row that isn't stopped.
        if (state != null) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is also offered for a row that isn't playing but has progress, e.g. progress 42.
        if (state != null || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Cache actions apply only to downloadable tracks that aren't streams. A queued or running
        // download offers cancel instead of the two download entries.
        if (track.isDownloadable() && !track.type.isStream()) {
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cached.saved) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Delete is offered for any saved file, even while a new download of it is queued.
            if (cached.saved) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            // Listeners are set once per holder; the row is looked up when the event happens, so a
            // recycled holder acts on its current row.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries go in first, so they come before the adapter's row actions in
            // the menu.
            menuListener.onCreateRowContextMenu(menu, position);
            addRowActions(menu, position);
        }
    }
}

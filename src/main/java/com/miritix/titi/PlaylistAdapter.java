/*
 * Turns a Playlist into RecyclerView rows. onBindViewHolder rebuilds each row from three sources:
 * the playlist's current index, the track's own text, and the shared cache map read through
 * cacheStateText. Any change is shown by rebinding every row. setPlaylist does this, and so does
 * any cache broadcast that arrives between attach and detach. TrackHolder keeps each row's own
 * typeface and background from its creation, so a recycled row can drop the highlight. A long
 * press builds the menu in order: the screen's listener adds its items first, then addPlayerItems
 * appends the shared ones.
 */
package com.miritix.titi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title and description of each track, the current track on the
 * current_track colour with a bold title. A tap goes to onTrackSelected; a long press opens a
 * context menu with the screen's items (onTrackContextMenu) followed by the playback and cache
 * items of groups 11 to 19. Every item's id is the row's playlist index and its group the action,
 * as the screens' onContextItemSelected reads them. A cacheable track's row shows its state in the
 * cache index that the screens select, and follows AudioCacheService's status changes and loads.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets the adapter position of a tapped row; the listener may be null, and then taps do
     * nothing.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Adds a screen's own items before addPlayerItems appends the shared ones; a null listener
     * skips only this step.
     */
    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    // Groups of the items added here, as the screens handle them (15 plays too; 14 is offered).
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_START = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Same index name that SetRingtoneService reads; with a different name the rows would read
     * another map from AudioCacheService.
     */
    private static final String CACHE_INDEX = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final LocalBroadcastManager broadcastManager;
    /**
     * The intent is not read, so every row is rebound on any status change or load, not just the
     * track that changed.
     */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist swaps it; null acts as an empty list (getItemCount 0, getItem
     * null).
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        // Kept so that attach and detach register and unregister the same receiver on the same
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows playlist (may be null) in place of the current one. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of row index, or null. */
    public AudioItem getItem(int index) {
        // Both checks turn a missing track into null instead of an exception, so onBindViewHolder
        // and addPlayerItems need only a null check.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return null;
        }
        return playlist.getItem(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The caller picks the layout; it must contain row_title and row_description, which
        // TrackHolder looks up.
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackHolder row = (TrackHolder) holder;
        AudioItem item = getItem(position);
        // isCurrent is only asked when item is non-null, which also proves playlist is non-null.
        boolean current = item != null && playlist.isCurrent(position);
        row.title.setText(item != null ? item.title : null);
        // Applies the typeface captured at creation, so a recycled row that was bold goes back to
        // the layout's own style instead of staying bold.
        row.title.setTypeface(row.titleTypeface, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        int cacheState = item != null ? cacheStateText(item) : 0;
        if (cacheState != 0) {
            String state = row.itemView.getContext().getString(cacheState);
            // With description D and state text S the row reads "D (S)"; an empty or null D gives
            // S alone.
            description = TextUtils.isEmpty(description) ? state : description + " (" + state + ")";
        }
        row.description.setText(description);
        // Hidden when empty, so a row with no description and no cache state takes up no space for
        // the second line.
        row.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // Both branches run on every bind, because recycled rows must be reset; otherwise a row
        // that once held the current track would keep the highlight.
        if (current) {
            row.itemView.setBackgroundResource(R.color.current_track);
        } else {
            ViewCompat.setBackground(row.itemView, row.background);
        }
    }

    /** The text of a cacheable track's state in the cache index, or 0. */
    private static int cacheStateText(AudioItem item) {
        // Read again on every bind, so a row shows the map as it is at bind time; the broadcasts
        // are what trigger the rebinds.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX);
        if (cache == null || !item.isCacheable()) {
            return 0;
        }
        // Checked first: a track kept offline shows that state whatever getStatus would return.
        if (cache.isCached(item.uri)) {
            return R.string.cache_status_kept_offline;
        }
        CacheItem.CacheStatus status = cache.getStatus(item.uri);
        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            return R.string.cache_status_downloading;
        }
        // Any other status, or none, gives no text.
        return status == CacheItem.CacheStatus.QUEUED ? R.string.cache_status_queued : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The receiver lives only while a RecyclerView holds this adapter. The added category lets
        // intents carrying CATEGORY_DEFAULT match; intents with no category still match.
        IntentFilter filter = new IntentFilter("com.miritix.titi.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.miritix.titi.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with onAttachedToRecyclerView; without it the manager would keep the adapter
        // reachable and keep rebinding rows after the list is gone.
        broadcastManager.unregisterReceiver(cacheStatusReceiver);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Adds the items of groups 11 to 19 for the rows where the screens' handlers act: play for
     * every track; pause, stop and play from the start for the current track while the playlist
     * plays or is paused (no start of a stream to go back to); the cache items (download and play,
     * download, cancel, delete, and play from the start, which resets the kept position) for
     * cacheable tracks that are not streams, with no download items for one the index keeps
     * offline (it plays from its kept copy).
     */
    private void addPlayerItems(ContextMenu menu, int index) {
        // For a stale index nothing is added here, though the screen's own items are already in
        // the menu.
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // A stream never counts as cacheable, even when isCacheable says yes.
        boolean stream = item.source != null && item.source.isStream();
        boolean cacheable = item.isCacheable() && !stream;
        // The state of the whole playlist; it only concerns this row when the row is the current
        // track.
        AudioService.PlaybackState state = playlist.playbackState;
        // Example: with row 2 current and state Paused, active is true, so stop and
        // play-from-start appear but pause does not; with Stopped or null, active is false.
        boolean active = playlist.isCurrent(index) && state != null && state != AudioService.PlaybackState.Stopped;

        menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
        if (active && state == AudioService.PlaybackState.Playing) {
            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
        }
        // && binds tighter than ||, so this reads: cacheable, or active and not a stream.
        if (cacheable || active && !stream) {
            menu.add(GROUP_PLAY_FROM_START, index, 0, R.string.audio_context_menu_play_from_start);
        }
        // Reuses the status text to learn whether the index keeps the track offline; a queued or
        // downloading track still gets both download items.
        if (cacheable && cacheStateText(item) != R.string.cache_status_kept_offline) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
        }
        if (cacheable) {
            menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Holds the two text views plus the typeface and background the layout gave the row, taken
     * before any bind changes them.
     */
    private class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final Typeface titleTypeface;
        final Drawable background;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            titleTypeface = title.getTypeface();
            background = itemView.getBackground();
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row no longer matches an adapter item, and the tap is dropped.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && selectListener != null) {
                selectListener.onTrackSelected(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read at the moment of the long press, so the menu's item ids use the row's position
            // at that time.
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            if (menuListener != null) {
                menuListener.onTrackContextMenu(menu, index);
            }
            addPlayerItems(menu, index);
        }
    }
}

/*
 * Keeps one MediaPlayer for the current track of the held playlist and mirrors its state in local
 * broadcasts. Commands come from onStartCommand, from binder calls by the screens, and from static
 * hooks that worker threads post to the main-thread handler, so all state changes happen on the
 * main thread. startTrack releases the old player, builds a new one and prepares it
 * asynchronously. PlayerListener then starts it, moves on at completion, or fails on error,
 * ignoring callbacks from a player that has already been replaced. A PLAY for a playlist not yet
 * held parks its index and title until onPlaylistLoaded delivers that playlist.
 */
package com.miritix.titi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (action START) to hand
 * it their playlist and read its state, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions. Changes go out as local broadcasts with category DEFAULT: STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (on a seek; the screens poll getPosition while
 * playing), TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {

    /**
     * Preparing means playback is wanted once the player is prepared; onPrepared starts the player
     * only in that state.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.miritix.titi.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.miritix.titi.audio.action.PAUSE";
    static final String ACTION_STOP = "com.miritix.titi.audio.action.STOP";
    static final String ACTION_NEXT = "com.miritix.titi.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.miritix.titi.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.miritix.titi.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.miritix.titi.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.miritix.titi.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.miritix.titi.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.miritix.titi.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.titi.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.miritix.titi.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.titi.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.miritix.titi.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.miritix.titi.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.miritix.titi.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.miritix.titi.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.miritix.titi.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.miritix.titi.broadcast.ERROR";

    /**
     * The running service, read by the managers' worker threads; the playlists they hand over
     * are posted to its main-thread handler.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms at which the next prepared track starts; used once, then back to 0.
     */
    public int startPosition;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Echoed unchanged in every STATE_CHANGED broadcast; it keeps its last value when an intent
     * lacks the extra.
     */
    private int playerType;
    private AudioCacheService cacheService;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a real binding.
     */
    private boolean cacheBound;

    // A finished download's PLAY that waits for its playlist to be loaded (see setAutoStart).
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver loadFailedReceiver;

    /**
     * One listener serves every player; each callback compares its mp with player so late calls
     * from a released player do nothing.
     */
    private final PlayerListener playerListener = new PlayerListener();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof AudioServiceBinder) {
                // The binder lives in-process. When get() returns null, cacheService stays null
                // and remote tracks are opened from their URIs.
                Object service = ((AudioServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public AudioService() {
        super();
    }

    /**
     * Called by a playlist manager's worker thread after a fresh load. A download's PLAY waiting
     * for this playlist (same id) then plays its track on it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted task is tied to the service that was running when
        // the hook was called.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the work when that service was destroyed or replaced before the task
                    // ran.
                    if (instance == service) {
                        service.playlistLoaded(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with the playlist as it was before expanding.
     * A stopped service drops its copy of that playlist, so the next screen to bind hands over
     * the expanded one instead of adopting the stale copy. A track that plays or is paused keeps
     * its copy; the screens' PLAYLIST_EXPANDED handling hands the new one over through
     * setPlaylist.
     */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
        final AudioService service = instance;
        if (service != null && oldPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (instance == service && service.state == PlaybackState.Stopped
                            && oldPlaylist.isSameAs(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posts from worker threads land on the main thread, where onStartCommand and the
        // MediaPlayer callbacks also run.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cached copy of a remote file is looked up in AudioCacheService.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Published only after the handler and broadcast manager are set; the volatile write lets
        // a worker that reads instance find them ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Drops posted playlist hooks that have not run yet, so none runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Also unregisters a PLAYLIST_NOT_LOADED receiver that is still waiting.
        setAutoStart(false);
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onBind only for the first client whose intent is equal, and extras do not
        // count toward that equality, so a later client's PLAYER_TYPE may not reach here.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no move, the current track is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Starts whichever track previous() leaves current, with a new player even when it is
            // the loaded track.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        }
        // The system does not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * PLAY from a screen plays TRACK_INDEX (-1: the current one) of the held playlist. PLAY from
     * a finished download names its playlist (PLAYLIST_ID); when that is not the held one, it
     * sends PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // && binds tighter than ||, so this means: no id, or a held playlist with that id. A
        // screen's PLAY carries no id, and a download's PLAY for the held list plays at once.
        if (playlistId == null || playlist != null && playlistId.equals(playlist.id)) {
            play(index, title);
            return;
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            // With no way to load the named list, this PLAY is dropped.
            return;
        }
        // Clears an earlier wait and its receiver first, so only the latest download's PLAY is
        // pending.
        setAutoStart(false);
        autoStart = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        // Without a prefix no failure receiver is registered, and the wait ends only through
        // setAutoStart(false) or a matching load.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // A load that fails ends the wait, so a later load of that playlist does not play.
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    setAutoStart(false);
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            // A cancelled PendingIntent throws here, and the wait is dropped.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            setAutoStart(false);
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // Loads of other playlists, and any load while nothing waits, are ignored.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            String title = pendingTitle;
            // setAutoStart(false) clears pendingTitle, so the index and title are copied first.
            setAutoStart(false);
            setPlaylist(loaded);
            // The track on the newly loaded list starts from its beginning, not from a position
            // left by an earlier seek.
            startPosition = 0;
            play(index, title);
        }
    }

    /**
     * Plays the track at index; a title, when given, must match, else the track with that title
     * is looked up. The loaded track itself resumes when paused and goes on when playing; as
     * another list's entry it becomes the current item, with TRACK_CHANGED and STATE_CHANGED.
     */
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // The title wins over the index. For example, if track 3's title is not "B" and track 5 is
        // titled "B", index becomes 5. With no title match, index stays 3 and is then
        // range-checked.
        if (title != null && !(playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // Any index outside the list falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        AudioItem item = playlist.getItem(index);
        // With a live player on the same uri, the track is not restarted.
        if (player != null && AudioItem.isSameTrack(item, currentItem)) {
            if (!playlist.isCurrent(index)) {
                playlist.setCurrentIndex(index);
            }
            if (item != currentItem) {
                // another list's entry of the loaded track: it goes on, now as this list's item
                currentItem = item;
                broadcast(new Intent(BROADCAST_TRACK_CHANGED));
                // Re-sending the unchanged state lets screens that follow the new list refresh.
                setState(state);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    private void resume() {
        // prepared is true only after onPrepared ran for the current player.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // onPrepared starts it
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            if (playlist != null) {
                // The paused position is stored on the playlist.
                playlist.currentPosition = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // prepared, but not started
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no client is still bound.
        stopSelf();
    }

    /**
     * Loads item into a new MediaPlayer: an asset from the playlist's folder, a remote file from
     * its cached copy when there is one, else (and for a stream) from its URI.
     */
    private void startTrack(AudioItem item) {
        // The old player is released first, so at most one exists and its late callbacks fail the
        // mp != player test.
        releasePlayer();
        currentItem = item;
        // A null item stops playback and the service.
        if (item == null) {
            stop();
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; with no
                // folder, the uri itself is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // Offset and length pick the track's bytes out of the packaged file; the
                    // player keeps its own reference, so the descriptor can be closed right after.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // Only remote files consult the cache, and they fall back to their URI when no
                // usable copy exists.
                String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // The state is set before prepareAsync so that onPrepared starts the track, unless a
            // pause arrives first.
            setState(PlaybackState.Preparing);
            Intent nowPlaying = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            nowPlaying.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
            broadcast(nowPlaying);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while opening the source or setting it up stops playback with an ERROR
            // broadcast.
            fail();
        }
    }

    private String getCachedPath(String uri) {
        // A copy is used only when the index marks it cached, its path is not empty, and the file
        // still exists. A file deleted outside the index falls back to the URI.
        if (cacheService != null && cacheService.isCached(uri)) {
            String path = cacheService.getCachedPath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Stops and sends ERROR after STATE_CHANGED, so the message stays on the screens' title.
     */
    private void fail() {
        // The title is read before currentItem is cleared, because getCurrentTitle returns "" when
        // no item is set.
        String name = getCurrentTitle();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_cannot_open_specified_file, name));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so getPosition and getDuration report -1 until the
        // next onPrepared.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the held playlist, so it travels with it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent matches only filters that list all of its categories, so receivers' filters
        // must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist whose tracks PLAY, NEXT and PREVIOUS use. The loaded track goes on
     * until one of them starts another.
     */
    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist does not touch the player or currentItem.
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the service's current state.
            playlist.playbackState = state;
        }
    }

    /**
     * Auto-start is on while a finished download's PLAY waits for its playlist to be loaded. The
     * screens turn it off when they hand a playlist over or start a track, which drops that wait.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            // pendingTrackIndex is left as it is, but it is only read while autoStart is on.
            pendingPlaylistId = null;
            pendingTitle = null;
            if (loadFailedReceiver != null) {
                broadcastManager.unregisterReceiver(loadFailedReceiver);
                loadFailedReceiver = null;
            }
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept both here and on the playlist; getRepeatMode prefers the playlist's value and falls
        // back to this one.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaybackOrder getShuffleMode() {
        // SEQUENTIAL when no playlist is held or it has no order.
        return playlist != null && playlist.playbackOrder != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Position of the loaded track in ms, -1 before it is prepared.
     */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Idle: nothing loaded. With isPaused on another list, the screens' auto-play gate.
     */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source != null && currentItem.source.isStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * Length of the loaded track in ms; -1 before it is prepared and for a stream.
     */
    public int getDuration() {
        if (player == null || !prepared || isStreaming()) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration of zero or less from the player becomes -1.
        return duration > 0 ? duration : -1;
    }

    /**
     * Title of the loaded track (its URI when it has none); "" with none loaded.
     */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // An item whose title is null or empty shows its uri instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Seeks the loaded track and sends POSITION_CHANGED; before it is prepared the position is
     * kept as startPosition.
     */
    public void seekTo(int position) {
        if (player != null && prepared) {
            // The position is passed on without a range check.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        } else {
            // A stored position is applied by the next onPrepared, which is this player's if it is
            // still preparing.
            startPosition = position;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a released player are ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            // Reset after use, so the following track starts at 0.
            startPosition = 0;
            // A pause while preparing leaves it paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        /**
         * At a track's end the playlist moves on by its repeat mode; at the end of the list
         * (repeat off) the service stops.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                startTrack(playlist.getCurrentItem());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
            // afterwards.
            return true;
        }
    }
}

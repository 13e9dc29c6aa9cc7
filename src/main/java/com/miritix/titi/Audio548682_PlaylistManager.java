/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time.
 * Progress is kept as a status in private SharedPreferences, and results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. Static helpers let other components build a
 * load intent, read that stored status, and get or set the process-wide current playlist, which
 * load and expand replace and save writes out. Cancel intents act in onStartCommand before being
 * queued: they set a flag and mark the active loader or expander cancelled, and onHandleIntent
 * checks this after each blocking step. onDestroy cancels unfinished work in the same way, except
 * a loader while saving.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548682_PlaylistManager extends IntentService {

    /**
     * Exposed through getActionPrefix so receivers can build the broadcast actions, such as the
     * prefix plus "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.miritix.titi.Audio548682.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix, separate from the actions; receivers must read these exact
     * keys.
     */
    private static final String EXTRA_PREFIX = "com.miritix.titi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 turns the staleness check off; when the extra is absent, loading falls back to
     * 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREFS_STATUS_KEY as the enum's name, so it outlives this service
     * instance and can be read by other components.
     */
    private static final String PREFS_NAME = "com.miritix.titi.Audio548682.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save, so cancelling reaches whichever
     * file operation ran last.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so every later load or expand handled by this same instance reports
     * as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the playlist stays shared across service instances and with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio548682_PlaylistManager() {
        super("Audio548682_PlaylistManager");
    }
    
    /**
     * Sets the max age to 0, so a saved playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio548682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            result = PlaylistLoadStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,
                    PlaylistLoadStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus s = getStatus(contextWrapper);
        return s == PlaylistLoadStatus.LOADING || s == PlaylistLoadStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus s = getStatus(contextWrapper);
        return s == PlaylistLoadStatus.SAVING || s == PlaylistLoadStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistLoadStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the SAVING state is writing, so it is left to finish rather than being
        // marked cancelled part-way through.
        if (status != PlaylistLoadStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; other senders that omit the extra
                // get the 24-hour limit.
                long maxAgeMillis = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            24L * 60L * 60L * 1000L); // 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal counts, including one left on an expander from an earlier
                // expand in this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status sent is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (loadedPlaylist == null) {
                	Intent intentOnError = new Intent();
    		        intentOnError.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    		        intentOnError.addCategory(Intent.CATEGORY_DEFAULT);
    		        intentOnError.putExtra(EXTRA_STATUS, status.name());
    		        intentOnError.putExtra(EXTRA_FILENAME, filename);
    		        broadcaster.sendBroadcast(intentOnError);
                } else {
                    if (loadedPlaylist != null) {
                        Intent intentOnPlaylistLoaded = new Intent();
                        intentOnPlaylistLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        intentOnPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        Audio548682_PlaylistManager.currentPlaylist = loadedPlaylist;
                        intentOnPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentOnPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(intentOnPlaylistLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);

                // Expanding works on the current playlist; without one, the last else branch
                // reports ERROR_EXPANDING with no playlist id.
                Playlist oldPlaylist = Audio548682_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                
                if (oldPlaylist != null) {
                    
                    playlistId = oldPlaylist.id;
                    // All four ids must name string-array resources; the default 0 does not, and
                    // Resources.getStringArray then throws NotFoundException, which is not caught
                    // here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean toSave = !"".equals(filename)
                            && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id,
                                        oldPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the index, repeat mode, position and playback order,
                                    // so playback can resume at the same point in the expanded
                                    // playlist.
                                    playlistExpander.currentIndex = oldPlaylist.currentIndex;
                                    playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                    playlistExpander.currentPosition = oldPlaylist.currentPosition;
                                    playlistExpander.playbackOrder = oldPlaylist.playbackOrder;
                                    expanded = playlistExpander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistLoadStatus.EXPANDED);
                            // AudioService is told, with the old playlist, before currentPlaylist
                            // is replaced with the expanded one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (expanded != null) {
                                Intent intentOnPlaylistExpanded = new Intent();
                                intentOnPlaylistExpanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                intentOnPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio548682_PlaylistManager.currentPlaylist = expanded;
                                intentOnPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(intentOnPlaylistExpanded);
                            }
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (toSave) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistLoadStatus.SAVING);
                savePlaylist(
                        Audio548682_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * The field is set first because broadcastError reads it; commit writes the preference before
     * returning, so getStatus sees the new value at once.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns null on every failure and leaves the outcome in status. A cancelled read returns
     * null without changing the status, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistLoadStatus loadResult;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the playlist's age.
                long millis = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return result;
                }
                long age = millis - playlistLoader.timestamp;
                // Example: a 24-hour limit with a timestamp 25 hours old gives 90,000,000 ms, more
                // than 86,400,000, so the result is STALE; a timestamp in the future is stale as
                // well.
                if (maxAgeMillis > 0L
                    && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistLoadStatus.STALE);
                    return null;
                }
                result = playlistLoader.toPlaylist(this);
                setStatus(PlaylistLoadStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                loadResult = PlaylistLoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadResult = PlaylistLoadStatus.ERROR_LOADING;
            }
            setStatus(loadResult);
        }
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Errors are broadcast with the filename only; a null filename leaves that extra out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistLoadStatus.SAVING);
        // Replacing the loader with a writer lets onStartCommand mark the save cancelled, although
        // onDestroy leaves it running while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistLoadStatus.SAVED);
                Intent intentOnPlaylistSaved = new Intent();
                intentOnPlaylistSaved.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intentOnPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentOnPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intentOnPlaylistSaved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The EXTRA_STATUS extra is taken from the status field, so callers set the error status
     * before calling; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentOnError = new Intent();
        intentOnError.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intentOnError.addCategory(Intent.CATEGORY_DEFAULT);
        intentOnError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intentOnError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intentOnError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intentOnError);
    }
    
}

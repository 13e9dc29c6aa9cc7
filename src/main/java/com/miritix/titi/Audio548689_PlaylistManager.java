/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and records the current status in private shared preferences. LOAD, EXPAND
 * and SAVE are dispatched in onHandleIntent. CANCEL is acted on in onStartCommand, so the running
 * job sees it without waiting behind that job in the queue. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND takes as input and SAVE writes out, so those
 * two need a prior LOAD or setCurrentPlaylist. Static helpers read the saved status, so other
 * components can check progress without binding to the service.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548689_PlaylistManager extends IntentService {

    /**
     * Serves as the shared preferences file name and as the base of getActionPrefix.
     */
    private static final String PREFS_NAME = "com.miritix.titi.Audio548689.PlaylistManager";
    private static final String ACTION = "com.miritix.titi.Audio548689.PlaylistManager.action.";
    private static final String BROADCAST = "com.miritix.titi.Audio548689.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.miritix.titi.PlaylistManager.extra.";

    static final String ACTION_LOAD =               ACTION + "LOAD";
    static final String ACTION_EXPAND =             ACTION + "EXPAND";
    static final String ACTION_SAVE =               ACTION + "SAVE";
    static final String ACTION_CANCEL =             ACTION + "CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =         BROADCAST + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =     BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =          BROADCAST + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =       BROADCAST + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR =                   BROADCAST + "ERROR";

    static final String EXTRA_FILENAME =                EXTRA + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =       EXTRA + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =             EXTRA + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =            EXTRA + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =           EXTRA + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =     EXTRA + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =      EXTRA + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =    EXTRA + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS =              EXTRA + "STATUS";

    /**
     * Mirrored into preferences by setStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread; broadcastError also sends it as the failure
     * reason.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops once its
     * queue is empty, and the next intent gets a new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * These three fields are written by the worker thread and touched by onStartCommand and
     * onDestroy on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, because that
     * check runs only when the limit is above 0. An intent without this extra instead defaults to
     * one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio548689_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * read leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) return null;
        Playlist playlist = null;
        try {
            // The age is measured from the time taken just before the read starts.
            long now = System.currentTimeMillis();
            this.playlistFile.read(this, filename);
            if (this.playlistFile.isFailed()) {
                this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
            // On cancel or failure, playlist stays null; onHandleIntent then checks the cancel
            // flags to choose the broadcast.
            if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                // if was asked to cancel, quit immediately
            } else {
                // Example: with a one-day limit of 86,400,000 ms, a file stamped two hours ago has
                // an age of 7,200,000 ms and is accepted. A timestamp in the future gives a
                // negative age, which also counts as stale.
                long ageMillisecs = now - this.playlistFile.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                   this.setStatus(PlaylistLoadStatus.STALE);
                   return null;
                }
                playlist = this.playlistFile.toPlaylist(this);
                this.setStatus(PlaylistLoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistLoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name, so only setStatus should
     * write this key.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The result is a prefix of every ACTION_ and BROADCAST_ string, but not of the EXTRA_ keys,
     * which are built from a different base.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets a caller supply the input for EXPAND or SAVE without running LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING before any file is
     * touched. The error broadcast omits the filename extra when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // onDestroy checks for SAVING to decide whether to leave the file operation running.
        this.setStatus(PlaylistLoadStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) return;
        try {
            this.playlistFile.write(this, filename);
            this.setStatus(PlaylistLoadStatus.SAVED);
            // notify clients that playlist was saved
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, rather than apply. readStatus in other components
     * therefore sees the new value as soon as this returns; blocking is acceptable because this
     * runs on the worker thread.
     */
    private void setStatus(PlaylistLoadStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason, so each caller sets the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the saved status rather than the instance field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus status = readStatus(contextWrapper);
        return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus status = readStatus(contextWrapper);
        return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
    }

    /**
     * IntentService uses the name given here for its worker thread.
     */
    public Audio548689_PlaylistManager() {
        super("Audio548689_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it and so
        // reaches only receivers registered in this app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read is cancelled by changing its state. A write started while the status is
        // SAVING is left to finish, so the file is not cut short.
        if (status != PlaylistLoadStatus.SAVING) {
            // a save in progress is left to finish
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // Any expansion still pending or running is cancelled, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            // nothing to do
            return;
        }
        String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
            // for the whole read.
            this.setStatus(PlaylistLoadStatus.LOADING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. It applies only when
            // the extra is absent; createLoadIntent sets 0 instead.
            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist result = this.loadPlaylist(filename, maxAgeMillisecs);

            // if we were asked to cancel this operation, don't broadcast
            if (cancelled
                || (playlistFile != null && playlistFile.isCancelled())
                || (expander != null && expander.isCancelled())) {
                // Any of the three cancel flags overrides the outcome, even a successful read. In
                // that case currentPlaylist is not replaced, and clients get an error broadcast
                // with CANCELLED_LOADING.
                this.setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (result != null) {
                if (result != null) {
                    // notify clients that playlist was loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load; every other outcome
                    // leaves the earlier playlist in place.
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // notify clients that playlist was NOT loaded
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistLoadStatus.EXPANDING);
            // The input is whatever LOAD or setCurrentPlaylist left in the static field.
            Playlist input = currentPlaylist;
            if (input == null) {
                this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String partialPlaylistId = input.id;
            int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int tracksTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveToFileName = workIntent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not empty. A missing filename
            // passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveToFileName) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist result = null;

            // A cancel that arrived before expansion starts skips the resource reads completely.
            if (cancelled) {
                this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, input.id);
                return;
            } else {
                // expand the playlist
                Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistExpander(input.id, input.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(tracksTypesResId);

                        // Copies the playback state of the input into the expander before
                        // expanding.
                        this.expander.currentIndex = input.currentIndex;
                        this.expander.repeatMode = input.repeatMode;
                        this.expander.currentPosition = input.currentPosition;
                        this.expander.playbackOrder = input.playbackOrder;
                        result = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // if we were asked to cancel this operation, report it instead of the result
            if (this.expander != null && this.expander.isCancelled()) {
                // Cancellation is checked only after expand returns, so a result already built is
                // discarded here. The error names the id of the input playlist.
                this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylistId);
                return;
            }

            if (result != null) {
                // make the expanded playlist the current playlist
                this.setStatus(PlaylistLoadStatus.EXPANDED);
                // Receives the input playlist, not the result, and is called before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(input);
                if (result != null) {
                    // notify clients that playlist was created
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs after the EXPANDED broadcast, so receivers see the expansion first
                // and then a saved or error broadcast. It also moves the status on from EXPANDED.
                if (saveAfterExpanding) {
                    this.savePlaylist(result, saveToFileName);
                }
            } else {
                this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                broadcastError(null, partialPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success, or ERROR_SAVING if it rejects the input.
            this.setStatus(PlaylistLoadStatus.SAVING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread while the worker may be busy, so the flags and the playlist
            // file state are set at once. The job in progress sees them when it checks, instead of
            // waiting for this intent to be queued.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping also triggers onDestroy, which cancels whatever is still pending or
                // running.
                this.stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included; onHandleIntent then does nothing
        // with a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

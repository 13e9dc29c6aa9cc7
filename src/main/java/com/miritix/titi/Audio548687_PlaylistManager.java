/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist from string-array resources, and saves it back to a file. Callers send action
 * intents, and onHandleIntent dispatches on the action. Each step records a PlaylistLoadStatus
 * both in a field and in private SharedPreferences, so static helpers such as readStatus can query
 * progress from any context. Results go out as local broadcasts carrying file name, playlist id or
 * status extras, and the latest loaded or expanded playlist is kept in a static field shared with
 * callers.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548687_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus "action.X" or "broadcast.X", so changing
	 * it renames every intent that senders and receivers match on.
	 */
	static final String ACTION_PREFIX = "com.miritix.titi.Audio548687.PlaylistManager.";
	private static final String ACTION_LOAD;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String ACTION_CANCEL;
	private static final String BROADCAST_ERROR;
	private static final String ACTION_EXPAND;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String ACTION_SAVE;
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Static, so it outlives one service instance; it is set after a successful load or expansion,
	 * and EXPAND and SAVE act on whatever it holds at that moment.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * write them while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	/**
	 * Set when a cancel intent arrives; LOAD checks it after reading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static {
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	}

	public Audio548687_PlaylistManager() {
		super("Audio548687_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only compares a positive
	 * max age; an intent without this extra gets one day from onHandleIntent's default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548687_PlaylistManager.class);
		intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.miritix.titi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed
	 * read sets ERROR_LOADING; on the cancelled path no status is set, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		PlaylistLoadStatus errorStatus;
		try {
			this.loader = new Playlist.PlaylistFile();
			if(this.loader != null) {
				// elapsed starts as the current time and becomes the file's age once
				// loader.timestamp is subtracted; e.g. now 10,000 and timestamp 4,000 give 6,000
				// ms, accepted when the max age is 0 or at least 6,000.
				long elapsed = System.currentTimeMillis();
				this.loader.read(this, fileName);
				if(this.loader.isFailed()) {
					this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
				}
				if(!this.loader.isCancelled() && !this.loader.isFailed()) {
					elapsed -= this.loader.timestamp;
					// A positive max age rejects files that are too old or dated in the future.
					if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
						this.setStatus(PlaylistLoadStatus.STALE);
						return null;
					}

					Playlist playlist = this.loader.toPlaylist(this);
					this.setStatus(PlaylistLoadStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}

			return null;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistLoadStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistLoadStatus.ERROR_LOADING;
		}

		this.setStatus(errorStatus);
		return null;
	}

	/**
	 * Reads the status that setStatus persisted, so it works without a reference to the service;
	 * it gives UNKNOWN when nothing is stored, and a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistLoadStatus readStatus(ContextWrapper wrapper) {
		PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.miritix.titi.Audio548687.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			result = PlaylistLoadStatus.valueOf(preferences.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers replace the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
	 * broadcast; a write IOException takes the same path after printing the trace.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistLoadStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if(this.loader == null) {
				return;
			}

			try {
				this.loader.write(this, fileName);
				this.setStatus(PlaylistLoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistLoadStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * The field is updated first because broadcastError reads it; commit writes synchronously, so
	 * the stored status is in place before the caller's next step or broadcast.
	 */
	private void setStatus(PlaylistLoadStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences("com.miritix.titi.Audio548687.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}

	/**
	 * The broadcast carries the current status name so receivers can tell which failure occurred;
	 * the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.titi.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null) {
			intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", fileName);
		}

		if(playlistId != null) {
			intent.putExtra("com.miritix.titi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers test the persisted status rather than the instance field, so other components
	 * can call them with their own context.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistLoadStatus current = readStatus(wrapper);
		return current == PlaylistLoadStatus.LOADING || current == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistLoadStatus current = readStatus(wrapper);
		return current == PlaylistLoadStatus.SAVING || current == PlaylistLoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load that is still running or pending is marked cancelled, but nothing is marked while
		// the status is SAVING, so a write in progress is left alone.
		if(this.status != PlaylistLoadStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistLoadStatus.LOADING);
				String fileName = intent.getStringExtra("com.miritix.titi.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the intent lacks this extra;
				// createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra("com.miritix.titi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if(fileName != null && !"".equals(fileName)) {
					playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked again after the read, because a cancel can arrive on
					// the main thread while it runs; any cancel flag gives CANCELLED_LOADING and
					// an error broadcast, even if a playlist was read.
					if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getLoadedPlaylist get it.
								loadedPlaylist = playlist;
								loadedIntent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.miritix.titi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.miritix.titi.PlaylistManager.extra.STATUS", this.status.name());

							// 已加载播放列表失败
							notLoadedIntent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						this.setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
				} else {
					// A null or empty file name never reaches loadPlaylist.
					this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistLoadStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				// Expansion needs a playlist from an earlier load or setLoadedPlaylist; without
				// one it fails at once.
				if(playlist == null) {
					this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// Each resource id defaults to 0, which is not a valid resource id, so callers
					// must supply all four or getStringArray throws.
					int filesResId = intent.getIntExtra("com.miritix.titi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.miritix.titi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.miritix.titi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.miritix.titi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.miritix.titi.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding;
					Resources resources;
					Playlist expanded;
					// "".equals(null) is false, so a null name still reads the save flag;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if(!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.miritix.titi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					} else {
						saveAfterExpanding = false;
					}

					if(this.cancelled) {
						this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else if(playlist != null && (resources = this.getResources()) != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						expanded = null;
						if(this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = this.expander;
							// The current index, repeat mode, position and playback order are
							// copied onto the expander before expand and build produce the new
							// playlist.
							playlistExpander.currentIndex = playlist.currentIndex;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.currentPosition = playlist.currentPosition;
							playlistExpander.playbackOrder = playlist.playbackOrder;
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					} else {
						expanded = null;
					}

					// A cancel that arrived during expansion takes priority over any result that
					// was built.
					if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if(expanded != null) {
						this.setStatus(PlaylistLoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces loadedPlaylist before the broadcast,
							// so later SAVE or EXPAND requests use it.
							loadedPlaylist = expanded;
							expandedIntent.putExtra("com.miritix.titi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving sets SAVED or ERROR_SAVING, so the EXPANDED status stored just
						// above is overwritten.
						if(saveAfterExpanding) {
							this.savePlaylist(expanded, fileName);
						}
					} else {
						this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves loadedPlaylist; with no playlist, or a null or empty name, this ends in
				// ERROR_SAVING and an error broadcast.
				this.setStatus(PlaylistLoadStatus.SAVING);
				this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.miritix.titi.PlaylistManager.extra.FILENAME"));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread even while onHandleIntent is busy, so a
			// cancel handled here reaches the running job; the intent is still passed to super and
			// queued, where its branch does nothing.
			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if(this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

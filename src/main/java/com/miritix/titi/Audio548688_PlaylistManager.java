/*
 * Loads, expands and saves a playlist on a background worker in response to action intents, and
 * reports each outcome with a local broadcast. onHandleIntent dispatches on the action: a load
 * reads a playlist file and checks its age, an expand rebuilds the cached playlist from
 * string-array resources named by id extras, and a save writes the cached playlist to a file. Each
 * step records a status in a field and in shared preferences through setStatus, so the static
 * query methods can read it from any context without a service instance. The last loaded or
 * expanded playlist sits in a static field shared by all instances, which expand and save both
 * read. A cancel intent is acted on in onStartCommand, before queuing, by flagging the service and
 * cancelling any current task.
 */
package com.miritix.titi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548688_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.miritix.titi.Audio548688.PlaylistManager.";

	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent by broadcastError with EXTRA_STATUS set to the current status name, plus the filename
	 * or playlist id when one is known.
	 */
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
	 * carries the playlist id, SAVED carries the filename.
	 */
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.miritix.titi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.miritix.titi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.miritix.titi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.miritix.titi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.titi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.titi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Long extra for loads; 0 or less accepts a file of any age, and when absent the limit is 24
	 * hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.titi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only by EXPAND; when true the expanded playlist is written to the file named by
	 * EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.titi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.miritix.titi.PlaylistManager.extra.STATUS";

	/**
	 * Shared-preferences file and key that hold the status enum name, written by setStatus and
	 * read by getStatus.
	 */
	public static final String PLAYLISTMANAGER_PREFS_NAME = "com.miritix.titi.Audio548688.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread. loadTask holds the reader during a load and
	 * the writer during a save.
	 */
	private volatile Playlist.PlaylistFile	loadTask;
	private volatile Playlist.PlaylistExpander	expandTask;


	/**
	 * Static, so it outlives any one service instance; replaced after a successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio548688_PlaylistManager() {
		super("Audio548688_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548688_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// force load even if the playlist is up-to-date
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the read is cancelled or failed, the file is stale or missing, or reading
	 * throws. A failed read sets ERROR_LOADING; a cancelled one returns without a status change,
	 * so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loadTask = new Playlist.PlaylistFile();
		Playlist loadedPlaylist = null;
		if (loadTask != null) {
			try {
				// Taken before the read, so the age is measured from when reading began.
				long timeNow = System.currentTimeMillis();
				loadTask.read(this, filename);

				if (loadTask.isFailed()) {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
				}
				// just return if the task was cancelled or failed
				if (loadTask.isCancelled() || loadTask.isFailed()) {
					return loadedPlaylist;
				}

				long timeSinceCreated = timeNow - loadTask.timestamp;
				// With maxAge 86,400,000, a file created 25 hours ago is STALE. A timestamp in
				// the future gives a negative age and is also STALE, unless maxAge <= 0.
				if (maxAgeMilliSecs <= 0 || (timeSinceCreated >= 0 && timeSinceCreated <= maxAgeMilliSecs)) {
					loadedPlaylist = loadTask.toPlaylist(this);

					setStatus(PlaylistLoadStatus.FRESH);

					// cache the loaded playlist
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else {
					setStatus(PlaylistLoadStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistLoadStatus getStatus(android.content.ContextWrapper context) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		// determine playlist loading status
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistLoadStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * writer is kept in loadTask while status is SAVING, which is what makes onDestroy leave it
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistLoadStatus.SAVING);

		loadTask = new Playlist.PlaylistFile(playlist);
		if (loadTask == null)
		{
			return;
		}

		try {
			loadTask.write(this, filename);

			setStatus(PlaylistLoadStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio548688_PlaylistManager.PLAYLIST_SAVED);
			broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Commits synchronously, so getStatus called right afterwards sees the new value. Must run
	 * before broadcastError, which copies this field into the broadcast.
	 */
	private void setStatus(PlaylistLoadStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = this.getSharedPreferences(Audio548688_PlaylistManager.PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		// store playlist loading status
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Audio548688_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either id may be null and is then left out; an expand with no cached playlist, for example,
	 * sends neither.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio548688_PlaylistManager.ERROR);
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio548688_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio548688_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio548688_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status, so they can answer from components that hold no reference
	 * to the service.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return (getStatus(context) == PlaylistLoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistLoadStatus status = getStatus(context);

		return (status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistLoadStatus status = getStatus(context);

		return (status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the write held in loadTask is left to finish; otherwise a pending or running
	 * read is marked CANCELLED so the worker's cancellation checks catch it. A pending or running
	 * expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// cancel file load or expansion if in progress
		if (status != PlaylistLoadStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
	 * never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistLoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// the max age for a playlist to be considered 'up to date' (in milliseconds, 24hrs by default)
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// An absent or empty filename skips the read and reports ERROR_LOADING through
				// ERROR. The default age 1000 * 60 * 60 * 24 is 86,400,000 and fits in an int
				// before widening to long.
				if (filename != null && !"".equals(filename)) {
					// This local has the static field's name and hides it, which is why the cache
					// assignment below names the class explicitly.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Checked before the result, because a cancelled read returns null with status
					// still LOADING; this reports CANCELLED_LOADING instead of a NOT_LOADED
					// broadcast.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (loadedPlaylist != null) {
						// broadcast loaded playlist
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio548688_PlaylistManager.PLAYLIST_LOADED);
						loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// cache the loaded playlist
						Audio548688_PlaylistManager.loadedPlaylist = loadedPlaylist;

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
					else {
						// broadcast not loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio548688_PlaylistManager.PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistLoadStatus.EXPANDING);

				// Read once, so a later replacement of the static cache does not change which
				// playlist this expand works on.
				Playlist loadedPlaylist = Audio548688_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;

					// the resource ids for the expanded files, titles, descriptions and track types
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// With the flag set, a missing filename is null and still passes the non-empty
					// check, so savePlaylist receives null and reports ERROR_SAVING.
					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// check whether the expanded playlist should be saved afterwards
					boolean saveAfterExpanding = (!"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

							if (expandTask != null) {
								// A missing resource-id extra leaves 0, which is not a valid
								// resource id, so getStringArray throws
								// Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] typesAsStrings = resources.getStringArray(trackTypesResId);

								// Index, repeat mode, position and playback order are copied onto
								// the expander before expand, so it starts from the cached
								// playlist's values.
								expandTask.currentIndex = loadedPlaylist.currentIndex;
								expandTask.repeatMode = loadedPlaylist.repeatMode;
								expandTask.currentPosition = loadedPlaylist.currentPosition;
								expandTask.playbackOrder = loadedPlaylist.playbackOrder;

								expandedPlaylist = expandTask.expand(files, titles, descriptions, typesAsStrings).build();
							}
						}
					}

					// A cancelled expander wins over any built result: CANCELLED_EXPANDING is
					// reported and the cache keeps the unexpanded playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}

					// The cache is replaced and EXPANDED broadcast before the optional save, so
					// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (expandedPlaylist != null) {
						setStatus(PlaylistLoadStatus.EXPANDED);

						AudioService.onPlaylistExpanded(loadedPlaylist);

						// broadcast expanded playlist
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio548688_PlaylistManager.PLAYLIST_EXPANDED);
						expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// cache the expanded playlist
						Audio548688_PlaylistManager.loadedPlaylist = expandedPlaylist;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(expandedIntent);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameToSave);
						}
					}
					else {
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					// there is no loaded playlist to expand
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last successful load or expand left in the static cache; with
				// nothing cached, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistLoadStatus.SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still handed to super and queued, where onHandleIntent
	 * does nothing with it. After stopSelf, onDestroy repeats the cancellation for tasks still
	 * pending or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

package com.miritix.titi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the playbar buttons wired in onCreate, and both
 * PlaylistAdapter listener interfaces. The adapter built in refreshPlaylistAdapter receives this
 * activity in each of its first three arguments, and reports row taps to onTrackSelected and
 * context menu creation to onTrackContextMenu.
 */
public class Audio548689 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean defaultReady = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Label resource id for the fallback share text. It is -1 until onCreate looks it up once with
     * AppLabel.getDefaultId, and both share paths pass it to AppLabel.getText when they build the
     * fallback listening_to text.
     */
    int fallbackLabelId = -1;
    /**
     * Action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, the same
     * numbers as the context menu groups and the permission request codes. It is -1 when nothing
     * waits. It is set together with pendingTrackIndex and cleared together with it on denial,
     * cancel or completion.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the pending action. onRequestPermissionsResult and
     * onActivityResult pass it back to setAsRingtoneOrSound as the index. -1 when no action waits.
     */
    private int pendingTrackIndex = -1;
    /**
     * Primary color from onToolbarSwatchReady, used as the music controls background. It stays 0
     * until a swatch arrives whose color is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It survives
     * recreation under "StatusText". Comparing it with the no_track string decides whether
     * refreshPlaybackUi and the receivers may overwrite the title.
     */
    private String statusText;
    private PlayerMode playbackType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast. Each call replaces its text and shows it again, so repeated
     * shuffle or repeat toggles update a single toast.
     */
    private Toast toast = null;
    /**
     * Service instance taken from the binder in audioServiceConnection. onStop unbinds without
     * clearing it, so it keeps the old reference until the next connection replaces it or
     * onDestroy sets it to null. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Tint for the controls and for the shuffle and repeat indicators in their on state. Both
     * colors start as the same translucent white and are replaced by applyThemeColors, which
     * onCreate calls with -1.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from the toolbar theme's secondary text color, or copies activeColor when that theme
     * attribute is absent.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. While it or
     * serviceBinding is set, onStart does not bind again.
     */
    private boolean serviceBound = false;
    /**
     * onStart and playTrack set this before bindService, and only onStop clears it, so it stays
     * true after the connection arrives. onStop unbinds when either flag is set, which also covers
     * a bind whose callback has not run yet.
     */
    private boolean serviceBinding = false; // in the process of binding to the audio service?
    /**
     * Starts from the return value of bindService in onStart, so a failed bind leaves it false and
     * the next onStart tries again. It is set true on connect and false on disconnect or unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and is unregistered and nulled in onStop. So each is registered at
     * most once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A task is started on every cache service connection. onStop cancels it and drops the
     * reference, so its onPostExecute does nothing.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time's visibility, so it blinks while paused. stopBlink
     * stops the blink and leaves the time visible.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // time blink
            if (currentTimeView != null) {
                // Visibility is applied before the flag flips. With blinkVisible false, a tick
                // hides the time and sets the flag to true, so the next tick shows the time again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread. showTrackInfo and the track info listeners post through it so they can touch dialogs
     * from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Seekbar updater. It reads the service position each time it runs and reposts itself after
     * 1000 ms only while the service reports playing. A pause or stop ends the loop, and
     * refreshPlaybackUi starts it again. It is posted on the seekbar, so it also needs seekBar to
     * be non-null to continue.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none, and the text then reads 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Receivers registered through it only see broadcasts sent with LocalBroadcastManager in this
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Found in onCreate and used without null checks in several places, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist shown in the list. It is built from resources in onCreate or replaced from the
     * playlist manager's broadcasts. onServiceConnected swaps in the service's own instance when
     * isSameAs reports a match, so both then share one object.
     */
    private Playlist playlist;
    private CacheController cacheController;
    private boolean retainingInstance;
    /**
     * When true and autoPlayTrack is -1, the next service connection or adapter refresh plays
     * track 0. onCreate starts it false, and each consumer clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) instead of being
     * built directly from resource arrays. It is saved across recreation and checked again in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * onCreateOptionsMenu keeps the refresh item only when this is true. It follows
     * playlistExpandable and survives recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * seekBar and trackTitleView are cleared in onStop, so the next refresh looks them up again.
     * The other views are found lazily on first use and kept.
     */
    private SeekBar seekBar;
    private TextView trackTitleView; // track title in view
    private TextView currentTimeView; // current time in view
    private TextView totalTimeView; // time of current song in view
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Track info
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Loader for the item in trackInfoItem. It is cancelled with interruption when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info load failed with error code -3 or -1, written by
     * StreamInfoCallback.onError. For that same URI, onPrepareDialog skips the loader and shows
     * the dialog with empty metadata. It is kept across recreation under its own bundle key.
     */
    volatile String lastBadHtml;
    AudioItem trackInfoItem; // item whose track info is being loaded
    /**
     * Root of the inflated track info layout. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Cache service binding. On connect it selects and loads the cache data files, then starts a
     * CacheSyncTask that compares the cache service's records with the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be an AudioServiceBinder, and its serviceReference yields the
            // service instance.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio548689_cache.dat");
            // A new task is created per connection. Its activity field must be set before execute,
            // because doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548689.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };
    /**
     * Audio service binding. On connect it refreshes the playbar and starts the paused blink. It
     * then reconciles the playlists of activity and service, runs any pending autoplay and redraws
     * the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist checks, so the playbar reflects what the service held
            // at connect time. When the service holds a different playlist, the playbar shows the
            // no-track state.
            refreshPlaybackUi();

            // if music is paused, make the time blink
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // There are three outcomes. A service with no playlist, or an empty one, is given
                // this playlist with autostart off. A service holding the same playlist keeps it,
                // and its instance is adopted here. A service holding another playlist is left
                // alone.
                if (service_playlist == null || service_playlist.size() == 0) {
                    // have the service use this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // from the start
                    audioService.setAutoStart(false); // not autoplaying

                } else if (playlist.isSameAs(service_playlist)) {
                    // Adopting the service's instance lets the list show the service's current
                    // index and state, and the adapter is pointed at it too.
                    playlist = service_playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false); // not autoplaying
                    // update the playlist adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // An explicit track from the intent wins over pendingAutoPlay. Both are cleared,
                // so a later connection, such as after rotation, does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // prevent autoplay on rotation
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }

            // update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName name) {
            serviceBound = false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track info support

    private String buildNowPlayingText(AudioItem track) {

        // Builds the share text for a track. Title "Song", no album, artist "Band" and year "1999"
        // give "Song (Band, 1999)". A title alone gives "Song", and no title but a URI gives the
        // URI. When hasLink is true, the URI follows after a space. The result always goes through
        // the listening_to format string, with empty text for a null track.
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                // build description using title, album, artist and year
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Inside the parentheses the order is album, artist, year, comma separated, each
                // only when non-empty. Album "A" with year "2000" and no artist gives "Song (A,
                // 2000)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (track.hasLink()) {
                    // append link
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                text = track.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    } //buildNowPlayingText

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548689_activity_title);
    }

    /**
     * The base class inflates this layout, and onCreate then finds the playbar, the list and the
     * ad container in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access. It records the request
     * code and track index. It then acts at once when storage write permission is already granted,
     * or asks for that permission. The answer returns to onRequestPermissionsResult with the same
     * request code, 1, 2 or 3.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, a confirm dialog explains it first.
            // OK asks the system, and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // positive button
                                        ActivityCompat.requestPermissions(Audio548689.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // negative button
                                    default: // safety net
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // shouldShowRequestPermissionRationale is false both on a first request and after
                // the user chose not to be asked again. In the second case the system reports
                // denial without a prompt.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else { // permission was already granted
            // proceed with intended action
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } //ensureStoragePermissionThenSet

    /**
     * Sends the LOAD action to the playlist manager service, with the playlist file name and
     * maxAgeMS as the maximum age extra. The reply arrives at PlaylistManagerReceiver.
     * PLAYLIST_LOADED installs the playlist, and PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMS) {

        Intent intent = new Intent("com.miritix.titi.Audio548689.PlaylistManager.action.LOAD", null, this, Audio548689_PlaylistManager.class);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548689_playlist.json");
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    } //loadPlaylist

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Track info support

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // Clearing these first means a recreation after this point restores no pending load and
        // does not start it again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posted to the handler so the dialog calls run on the UI thread. StreamInfoCallback
            // calls this method with the stream loader's result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and forgets progress dialog 3 before info dialog 2 is shown.
                    removeDialog(3);

                    String shoutcast = "";
                    // Metadata identical to StreamMetadata.empty() is treated like null. Only the
                    // item title shows, and the shoutcast text stays empty, which hides that
                    // section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // build shoutcast text
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title, for example "Radio", a blank line, "Now
                            // Song".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero metadata.online counts as online.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        // Current and unique listeners, peak, maximum and bitrate each take one
                        // line from their format strings. The bitrate line has no trailing
                        // separator.
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year here, and the empty strings hide those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    } //showTrackInfo

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } //onRestoreInstanceState

    /**
     * The order in onCreate matters: views and listeners first, then saved state, then the
     * launching intent, then the playlist source. The playlist choice reads flags restored from
     * the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548689_activity_title);

        // set the custom layout for the music controls view stub
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            // The music_controls layout is inflated into the stub. NO_ID leaves the inflated
            // root's id as the layout defines it.
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // buttons
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons swaps their
            // visibility often. Prev, next, shuffle and repeat only need their click listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying out the list view itself when the adapter's
        // contents change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (fallbackLabelId == -1) {
            fallbackLabelId = AppLabel.getDefaultId(this);
        }

        // handle rotation
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // wasShowingTrackInfo is also set when a track info load was in progress. Either case
            // keeps the playlist load below from using the 24-hour limit.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back at once, before any service connection refreshes it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads the extra. After recreation, autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null) {
            // -1 when the intent has no AutoPlayTrack extra. A track index is played once, when
            // the service binds or the playlist arrives; a recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // There are three cases. Manager idle and playlist expandable: load the saved file.
        // Manager idle and playlist not expandable: build the playlist here from resource arrays
        // and show it. Manager already expanding: wait for its PLAYLIST_EXPANDED broadcast, and
        // show the refresh animation while it is still busy.
        if (!Audio548689_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548689_track_types, R.array.Audio548689_track_files);
            // if the playlist is expandable, the playlist manager service loads the playlist
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 24 h old. When recreating with the
                // track info dialog shown or still loading, 0 is passed as the maximum age instead.
                loadPlaylist(!wasShowingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays. It uses the stored shuffle and repeat modes, with this class's name as
                // owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio548689/playlist_991138_861315_548689";
                Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                        R.array.Audio548689_track_files,
                        R.array.Audio548689_track_titles,
                        R.array.Audio548689_track_descriptions,
                        R.array.Audio548689_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = this.getClass().getName();
                playlist = resourceExpander.build();
                // No manager broadcast arrives in this branch, so the adapter is filled now.
                refreshPlaylistAdapter();

            }
        } else {
            // After recreation these flags already came from the bundle, so only a fresh start
            // computes them.
            if( savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548689_track_types, R.array.Audio548689_track_files );
                needRefreshAction = playlistExpandable;
            }
            if( Audio548689_PlaylistManager.isLoadingOrExpanding(this) ) {
                startRefreshAnimation();
            }

        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme. onToolbarSwatchReady
        // may apply other colors later.
        applyThemeColors(-1);
    } //onCreate

    /**
     * Saves under the keys that onCreate reads back. The loading item is written only while a load
     * runs. The scroll position is read from the live dialog only while it shows. Otherwise no
     * scroll key is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } //onSaveInstanceState

    // Set playbar colors from the toolbar theme or the supplied color
    private void applyThemeColors(int fallbackColor) {
        // -1 selects the theme path. Because -1 is also 0xFFFFFFFF, a supplied opaque white takes
        // the theme path too. When the theme attribute resolves to 0, activeColor keeps its
        // previous value.
        if (fallbackColor == -1) {
            int resid = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            activeColor = fallbackColor;
        }

        // Without a toolbar theme both colors are equal, so the on and off states of shuffle and
        // repeat look alike.
        inactiveColor = activeColor;
        int resid = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resid), activeColor);
        }

        // music control colors
        ImageView imgview = findViewById(R.id.play);
        if (imgview != null) {
            imgview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgview = findViewById(R.id.pause);
        if (imgview != null) {
            imgview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        imgview = findViewById(R.id.prev);
        if (imgview != null) {
            imgview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgview = findViewById(R.id.next);
        if (imgview != null) {
            imgview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the off tint here. updateShuffleIndicator and
        // updateRepeatIndicator retint them for the actual mode once onServiceConnected or a
        // playlist broadcast runs.
        imgview = findViewById(R.id.indicator_shuffle);
        if (imgview != null) {
            imgview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgview = findViewById(R.id.indicator_repeat);
        if (imgview != null) {
            imgview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Called by the base class with swatch colors. A colorPrimary of -1 leaves the controls'
     * background alone. textColor goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    } //onToolbarSwatchReady

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Add context menu items for a playlist view
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Each item's id is the track index, and its group id names the action: 6 track info (only
        // when the item exists), 1 ringtone (only with telephony), 2 notification, 3 alarm, 4
        // share, each gated by its enabled flag. onContextItemSelected reads both back. An invalid
        // index or no playlist adds nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);   // group Id for track info
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);     // group Id for ringtone
            }
        }
        if (notificationMenuEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);  // group Id for notification sound
        if (alarmMenuEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);         // group Id for alarm sound
        if (shareMenuEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);         // group Id for share track

    } //onTrackContextMenu

    // Handle the click of a track in a playlist view
    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices from the adapter are ignored. Any other tap plays that track through
        // playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    } //onTrackSelected

    // Called when a context menu option is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id, with the track index as the item id. Items with id -1 go to
        // the base class. Group 6 shows track info. Every other group is handled in the switch,
        // where unknown groups also go to the base class.
        int id = item.getItemId();

        if (id != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                int messageId = -1;

                switch (group) {
                    case 1: // ringtone
                        if (ringtoneMenuEnabled) {
                            // canWriteSettings is checked first. When it is false, the
                            // write-settings screen is requested, and onActivityResult continues
                            // into the storage permission step with the same code and index.
                            if (canWriteSettings()) {
                                ensureStoragePermissionThenSet(1, id);
                            } else {
                                requestWriteSettingsThenSet(1, id);
                            }
                        }
                        return true;

                    case 2: // notification sound
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermissionThenSet(2, id);
                            } else {
                                requestWriteSettingsThenSet(2, id);
                            }
                        }
                        return true;

                    case 3: // alarm sound
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermissionThenSet(3, id);
                            } else {
                                requestWriteSettingsThenSet(3, id);
                            }
                        }
                        return true;

                    // The share text comes from buildNowPlayingText. When the item or the playlist
                    // is absent, a toast explains instead and nothing is sent.
                    case 4: // share track
                        if (shareMenuEnabled) {
                            Intent sendIntent = null;

                            if (playlist != null) {
                                AudioItem track = playlist.getItem(id);
                                if (track != null) {
                                    String text = buildNowPlayingText(track);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppLabel.getText(this, fallbackLabelId));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                            }

                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        return true;

                    // Only cacheable, non-stream items qualify. A PendingIntent for the audio
                    // service's PLAY action carries the track index, playlist id, manager prefix,
                    // title and a nested PendingIntent that reloads the playlist file. The
                    // download receives it for autoplay, through the bound cache service when
                    // present, or else through a DOWNLOAD intent.
                    case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: // download track and play it when ready
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {

                                Intent cacheIntent, audioIntent;
                                // Fresh request codes from RequestCodeGenerator keep each
                                // PendingIntent distinct. PendingIntent.getService with an equal
                                // intent and the same request code returns the existing one.
                                int requestCode = RequestCodeGenerator.next();
                                PendingIntent playIntent;

                                audioIntent = new Intent("com.miritix.titi.audio.action.PLAY", null, this, AudioService.class);
                                audioIntent.putExtra("com.miritix.titi.extra.TRACK_INDEX", id);
                                audioIntent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    audioIntent.putExtra("com.miritix.titi.extra.PLAYLIST_ID", playlist.id);
                                }
                                audioIntent.putExtra("com.miritix.titi.extra.PLAYLIST_MANAGER_PREFIX", Audio548689_PlaylistManager.getActionPrefix());
                                String title = audioItem.title;
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.miritix.titi.extra.TITLE", title);
                                }

                                // pending intent that makes the playlist manager reload the playlist
                                Intent loadIntent = Audio548689_PlaylistManager.createLoadIntent(this, "Audio548689_playlist.json");
                                audioIntent.putExtra("com.miritix.titi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                                playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else {
                                        // add the item to the queue and start caching
                                        cacheIntent = new Intent("com.miritix.titi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.miritix.titi.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.miritix.titi.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.miritix.titi.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(cacheIntent);
                                    }
                                    // Leaves the switch for the shared tail, which returns true.
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;

                    // Same eligibility as download-and-play, but AUTOPLAY is false and no play
                    // intent is attached.
                    case PlaylistAdapter.GROUP_DOWNLOAD: // download track without playing it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri);
                                    return true;
                                }
                                // add the item to the queue and start caching
                                Intent audioCacheIntent = new Intent("com.miritix.titi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.miritix.titi.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.miritix.titi.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                                return true;
                            }
                        }
                        return true;

                    // Needs the bound cache service. Without it, the choice is consumed with no
                    // effect.
                    case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: // cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;

                    case PlaylistAdapter.GROUP_PLAY:
                    // Group 15 plays the track the same way as GROUP_PLAY.
                    case 15:
                        playTrack(id);
                        break;

                    case PlaylistAdapter.GROUP_PAUSE: // pause
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing. Otherwise the choice is consumed
                        // without effect.
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false); // not autoplaying
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        return true;

                    case PlaylistAdapter.GROUP_STOP: // stop
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false); // not autoplaying
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        return true;

                    case PlaylistAdapter.GROUP_PLAY_FROM_START: // restart track
                        // For the track the service is on, playback seeks to 0. With a bound cache
                        // service, the stored progress for that URI is set to 0 as well. The list
                        // is redrawn only when something was reset.
                        if (audioService != null && playlist != null) {
                            boolean restart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id);
                            boolean progressReset = false;
                            if (restart) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false); // not autoplaying
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(id), 0);
                                }
                                progressReset = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(id), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;

                    case PlaylistAdapter.GROUP_DELETE_DOWNLOAD: // delete the cached file
                        // Removes the cached copy through the bound service, or with a DELETE
                        // intent to the cache service when it is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent audioCacheIntent = new Intent("com.miritix.titi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.miritix.titi.extra.FROM_URI", audioItem.uri);
                                startService(audioCacheIntent);
                                return true;
                            }
                        }
                        return true;

                    default:
                        return super.onContextItemSelected(item);
                }

                getEventKey();
                getActivityTitleForAnalytics();

                return true;
            } else if (playlist != null) { // track info
                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // matching loader.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    } //onContextItemSelected

    // dialog callback for storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 belong to the set-as-sound flow. An empty grantResults counts as
        // refusal. The pending track index is used, and then both pending fields are cleared in
        // every branch, including the base-class one.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // proceed with intended action
                    switch (requestCode) {
                        case 1:
                            setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } //onRequestPermissionsResult

    // Start the service that sets the track at index as ringtone, notification or alarm sound
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and for ringtones a phone. Each failure shows a toast and returns.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the type. The
        // receiver registered in onStart listens for RINGTONE_SET and ERROR.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.miritix.titi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.miritix.titi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.miritix.titi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    } //setAsRingtoneOrSound

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts. Callers pass only
     * the three types, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    } //getRingtoneTypeName

    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int tintColor;
            // SEQUENTIAL resets the shuffle icon and uses the off tint. SHUFFLE keeps the current
            // icon and uses the on tint.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    } //updateShuffleIndicator

    // Set shuffle mode for playlist and service and update display.
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText) {
        // Changes the mode on both the local playlist and the service's playlist, reshuffling for
        // SHUFFLE. It then redraws the indicator, stores the mode name under PLAYLIST_MODE and
        // shows the toast when text is given. getShuffleMode reads that key, so the stored value
        // drives every later read.
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.playbackOrder = mode;
            // The service's playlist is shuffled on its own only when there is no local playlist,
            // or when hasSameTracks reports different tracks from the local one.
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !service_playlist.hasSameTracks(playlist) : true)) {
                service_playlist.shuffle();
            }
        }

        // update UI for indicator
        updateShuffleIndicator(mode);

        // save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    } //setShuffleMode

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int tintColor;
            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
            // OFF with the off tint and ALL_TRACKS with the on tint applied at the end.
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    } //updateRepeatIndicator

    // Set repeat mode for playlist and service and update display.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Same pattern as setShuffleMode, for repeat: service, local playlist, indicator, then
        // REPEAT_MODE in preferences and an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    } //setRepeatMode

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back press or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } //showConfirmDialog

    /**
     * Handles playbar clicks by view id. Play hands the local playlist to the service and starts
     * it at the playlist's current index, or 0 without a playlist. Pause and stop send the
     * service's own actions. Without a bound service, these three do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0; // from the start
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.miritix.titi.extra.TRACK_INDEX", index);
                intent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service is told to go back a track.
            // Otherwise previous() is called on the local playlist and the rows redraw.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Two states: anything other than SEQUENTIAL switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    } //onClick

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle

    @Override
    protected void onUserLeaveHint() {
    } //onUserLeaveHint

    /**
     * Stores the list position each time the screen is paused, so refreshPlaylistAdapter can
     * scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go through the manager. On restart its saved status decides
        // the next step. EXPANDED expands again. SAVED reloads the file with a maximum age of
        // 24 h.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistLoadStatus status = Audio548689_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    } //onRestart

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated call does
     * nothing, then refreshes the playbar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.titi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives in
            // audioServiceConnection.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when binding fails. That leaves cacheBound false, so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter( "com.miritix.titi.broadcast.STATE_CHANGED" );
            filter.addAction( "com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.miritix.titi.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.miritix.titi.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.miritix.titi.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter( "com.miritix.titi.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.miritix.titi.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so this refresh may read the previous instance
        // before the new connection arrives.
        refreshPlaybackUi();
    } //onStart

    /**
     * Reverses onStart. The expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync is cancelled, both services are unbound and the receivers are
     * removed. The cached seekbar and title views are dropped, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable && !Audio548689_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, whether or not the connection has arrived, and unregister the
        // receivers
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With trackTitleView null, the next refreshPlaybackUi replaces the title with the
        // service's current title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    } //onStop

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the bar when enabled, and removed otherwise. The refresh item is kept
        // only when needRefreshAction is set. A refresh requested earlier starts animating now
        // that the item exists.
        MenuInflater inflaterMenu = getMenuInflater();
        inflaterMenu.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem actionItem;

        if (shareActionEnabled) {
            actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflaterMenu, menu, false);
    } //onCreateOptionsMenu

    /**
     * Items not marked handled go to the base class. The shuffle items leave handled false after
     * changing the mode, so the base class also receives them. The repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;

        boolean handled = false;

        switch (menuItem.getItemId()) {

            case R.id.share:
                String text = "";
                // The service's current title is used unless it is empty or the no_track text, and
                // the track link is added after a space. Without a service track, the local
                // current item is used. The app label is the last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // add description of the current track
                    String desc = audioService.getCurrentTitle();
                    if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, desc);
                    }
                    // append the link of the current track
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getText(this, fallbackLabelId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio548689.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position first, then asks the manager to rebuild the playlist. The
            // refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventKey();
                getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }

        return handled;
    } //onOptionsItemSelected

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    } //onDelayedAdLoad

    /**
     * Cancels any running track info load and drops the service reference, so later uses see null.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true); // Interrupt if possible
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } //onDestroy

    /**
     * Each time the menu opens, checks the radio items that match the stored shuffle and repeat
     * modes. An unlisted repeat value selects off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } //onPrepareOptionsMenu

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track info dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs. Dialog 2 shows track info and clears showingTrackInfo on OK
        // or cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the loader.
        // Other ids go to the base class.
        Dialog dialog;

        switch (id) {

            case 2: // track info
                // Inflated without a parent. The field lets onPrepareDialog and
                // onSaveInstanceState reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a loader exists. removeDialog then discards
                        // the managed dialog, so the next showDialog(3) creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true); // Interrupt if possible
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    } //onCreateDialog

    /**
     * Runs on every showDialog and when managed dialogs are restored after recreation. For dialog
     * 2 it fills each section from the trackInfo fields. For dialog 3 it starts the loader for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        final AudioItem item;

        if (dialogId == 2) {
            // A restored dialog 2 whose flag is false is left as it is.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            // set the title
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            // each section is hidden when its text is empty

            // set the artist info
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // set the album info
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // set the year info
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // set the description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // scroll to saved scroll position
                    final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Posted so the scroll runs after the new text is laid out. The saved
                        // scroll position is restored only when a description exists.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

        } else if (dialogId == 3) {
            item = trackInfoItem;
            // A restored dialog 3 with no item to load is removed again through the handler.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            if (item.source.isStream()) {

                // A new URI starts a ShoutcastInfoTask whose callback reaches showTrackInfo. The
                // URI stored in lastBadHtml goes straight to the dialog with empty metadata.
                if (isNewBadHtml(item.uri)) {
                    trackInfoItem = item;
                    ShoutcastInfoTask loader = new ShoutcastInfoTask(new StreamInfoCallback(this, item));
                    trackInfoTask = loader;
                    loader.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                trackInfoItem = item;
                // For files, the result arrives in onTrackMetadata. The work is posted to the UI
                // thread and the progress dialog is removed. Then either an error toast (for null
                // info) follows, or dialog 2 filled with title, album, artist and year.
                TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onTrackMetadata(final TrackMetadata info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    if (info == null) {
                                        // could not get track info
                                        Toast.makeText(Audio548689.this, R.string.track_error_getting_track_info, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    trackInfoTitle = info.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    // The description comes from the playlist item, not from the
                                    // file's metadata.
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
                    trackInfoTask = loader;
                    try {
                        // Assets open relative to the playlist folder: folder "music" and uri
                        // "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri as it
                        // is.
                        String path = item.uri;
                        String dir = playlist.folder;
                        if (dir != null && !"".equals(dir)) {
                            path = dir + "/" + path;
                        }
                        loader.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(dialogId);
                                    final String errorMessage = String.format(getString(R.string.error_cannot_open_specified_file), item.uri);
                                    Toast.makeText(Audio548689.this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // Any other file is loaded from its URI.
                    RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                    trackInfoTask = loader;
                    loader.execute(item.uri);
                }
            }

        }

    } //onPrepareDialog

    // Return true if the URI differs from the last URI that returned bad HTML.
    private boolean isNewBadHtml(String uri) {
        // A null URI never counts as new, so a stream without a URI shows empty metadata. While
        // lastBadHtml is null, any non-null URI counts as new.
        boolean isnew = false;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                isnew = true;
            }
        }

        return isnew;
    }

    /**
     * Receives the result of loading track metadata for an item.
     */
    static final class StreamInfoCallback implements TrackInfoTask.Listener {
        /**
         * Holds the activity strongly for the loader's lifetime, and showTrackInfo is reached
         * through it.
         */
        final Audio548689 audio;
        final AudioItem item;

        StreamInfoCallback(Audio548689 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(StreamMetadata metadata) {
            audio.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Only codes -3 and -1 keep the failing URI in lastBadHtml. Every other code is ignored.
            switch (errorCode) {
                case -3:
                case -1:
                    // keep the URI that failed with these error codes
                    audio.lastBadHtml = uri;
                    break;
                default:
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Convenience functions

    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports telephony unless a TelephonyManager is present and reports PHONE_TYPE_NONE.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    } //hasTelephony

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    } //showToast

    /**
     * The second argument is the track index from the context menu, not a RingtoneManager type. It
     * is stored in pendingTrackIndex like everywhere else, so the write-settings round trip ends
     * with the same track and action.
     */
    private void requestWriteSettingsThenSet(int newRequestCode, int index) {
        // First step of the set-as-sound flow when canWriteSettings is false. OK opens the system
        // write-settings screen for this package with request code 50. Cancel or back clears the
        // pending request.
        pendingRequestCode = newRequestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // positive button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.miritix.titi"));
                                Audio548689.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // negative button
                            default: // safety net
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    } //requestWriteSettingsThenSet

    //////////////////////////////////////////////////////////////////
    // Settings support

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. Its result code is not used. canWriteSettings is
        // checked again, and on success a request still pending goes on to
        // ensureStoragePermissionThenSet. Otherwise the request is dropped. The base class sees
        // every result.
        switch (requestCode) {
            case 50: // WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    } //onActivityResult

    /**
     * Sets the text of the playbar's track title.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    } //setTrackTitle

    /**
     * Sets the text of the playbar's total time view.
     */
    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    } // setTotalTimeText

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    } //setCurrentTimeText

    /**
     * Marks the index current in the local playlist. It plays only when the adapter has an item at
     * that index and a service is bound: the service receives this playlist and a PLAY intent with
     * the index. With no service, only the local index changes.
     */
    private void playTrack(int index) {
        // update playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            // play selected track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // from the start
            audioService.setAutoStart(false); // not autoplaying
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.miritix.titi.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces refreshPlaybackUi to take the new title from the service.
            trackTitleView = null;

            // If the connection is gone, the play intent itself is used to bind. Otherwise the
            // playbar refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    } //playTrack

    private boolean canWriteSettings() {
        boolean granted = true;
        // Before Android 6 there is no separate check, and access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = android.provider.Settings.System.canWrite(this);
        }
        return granted;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////
    // Playlist manager

    // Hand a loaded playlist to the audio service, keeping the current track if the service plays it
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Gives the service the loaded playlist while keeping its place. Both callers first set
        // playlist to loadedPlaylist, so the matches check compares the service's playlist with
        // the loaded one. When they differ and isSameAs is also false, the service keeps its own
        // playlist. Otherwise the service's current track is made current in the loaded list, the
        // playback state is copied, and the service receives the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, that item is
                    // searched for in the loaded list, first as an item and then by its URI. For
                    // example, a service on "b.mp3" at index 3, with a loaded list holding it at
                    // 5, makes 5 current. Without a current item the index becomes -1 and nothing
                    // is set.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    } //applyLoadedPlaylist

    /**
     * Creates the adapter on the first call, or points the existing one at the playlist. It
     * scrolls to the saved "listIndex" row, then handles a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548689);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. With this playlist paused, or anything playing, it is skipped, and the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // prevent autoplay on rotation

            } else if (!pendingAutoPlay) {
                // With no request, returns without touching pendingAutoPlay.
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }

    } //refreshPlaylistAdapter

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist and playlist menu support

    private SharedPreferences getPrefs() {
        // Named file for the shuffle and repeat modes, read by any code that opens the same name.
        // The list position uses getPreferences, a separate file for this activity.
        return getSharedPreferences( "com.miritix.titi.AudioActivity", Context.MODE_PRIVATE );
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            // An absent key means OFF. A stored value must be a RepeatMode constant name, or
            // valueOf throws.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.repeatMode;
            } else if( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    } //getRepeatMode

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            // Same rule as getRepeatMode: the stored string must be a PlaybackOrder constant name.
            // The fallbacks apply only when there are no preferences.
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.playbackOrder;
            } else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    } //getShuffleMode

    private void savePlaybackState() {
        // write the list index of the first completely visible track and the playlist state
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
            // row is fully visible. 0 is stored instead, so the restore scrolls to the top.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // The playback state name and the current index are written only when a
                    // playlist exists. The list index is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is available and this playlist is the service's playlist.
     *
     * @return true if the playlist is active, false if not.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only with a bound cache service, a non-empty uri and an existing file at the
        // cached path.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Registers a freshly built expander as the manager's current playlist. It then sends EXPAND
     * with the four resource arrays, the file name and SAVE_AFTER_EXPANDING set. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        // start the PlaylistManager expand service
        Intent intent = new Intent("com.miritix.titi.Audio548689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548689_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548689/playlist_991138_861315_548689";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();

        Audio548689_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548689_track_files);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548689_track_titles);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548689_track_descriptions);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548689_track_types);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548689_playlist.json");
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    } //expandPlaylist

    private void savePlaylist() {
        // start the PlaylistManager save service
        Intent intent = new Intent("com.miritix.titi.Audio548689.PlaylistManager.action.SAVE", null, this, Audio548689_PlaylistManager.class);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548689_playlist.json");
        // The playlist to save is handed over with setCurrentPlaylist before the SAVE intent is
        // sent.
        Audio548689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } //savePlaylist

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Action bar

    private void startRefreshAnimation() {
        // If the refresh menu item does not exist yet, refreshProgressPending stays true.
        // onCreateOptionsMenu then starts the animation once the item is created. Once the
        // animation is applied to the item, the flag drops to false.
        boolean animate = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            animate = false;
        }
        refreshProgressPending = animate;
    } //startRefreshAnimation

    /**
     * Clears the action view and the pending flag, so a later onCreateOptionsMenu does not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    } //stopRefreshAnimation

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Playbar

    private void refreshPlaybackUi() {
        // If this playlist is active, get the title, play/pause state and time from the service.
        // If not, show that there is no track.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when no view is cached, no text exists
                    // yet, or the text is the no_track string. Other text, such as a title set by
                    // a NOW_PLAYING broadcast, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String currentTime;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on every refresh. Only user drags seek, and only while this
                // playlist is still the service's, which is checked again at drag time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no active playlist, the playbar resets to the no-track state and the rows
                // redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } //refreshPlaybackUi

    private void updatePlayPauseButtons(boolean isPlaying) {
        // show pause only if this playlist is the one that's playing
        boolean visible = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } //updatePlayPauseButtons

    // Stop the time blink and leave the time visible
    private void stopBlink() {
        // Does nothing until currentTimeView has been found, since that view is looked up lazily.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } //stopBlink

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } //onReceive
    } //AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( !"com.miritix.titi.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.miritix.titi.SetRingtoneService.ERROR".equals(action);
            }
        } //onReceive
    } // SetRingtoneReceiver

    /**
     * Background pass that brings the cache service's records in line with the playlist. For each
     * tracked item, it sets or clears the ready flag depending on whether offline reading is on
     * and the cached file exists. It requeues queued downloads when resuming is on and marks the
     * playing item. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio548689 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean readFromCacheEnabled = CacheSettings.isKeepOffline();
                boolean autoDownloadEnabled = CacheSettings.isResumeQueued();
                if (activity.audioService != null) {
                    // With a service present, items of another playlist cannot be the playing one.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() is used as the playing
                    // item, so no track here matches it.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioURL = item.uri;
                        boolean currentIsPlaying = item.isSameAs(playingItem);

                        if (activity.cacheService.isTracked(audioURL)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(audioURL);
                            // A ready item loses the flag when offline reading is off or its file
                            // is gone. A downloaded item that is not ready gains the flag when its
                            // file is usable; otherwise its status is reset to NONE.
                            if (cacheItem.ready) {
                                if (!(readFromCacheEnabled && activity.isCachedFileAvailable(cacheItem.uri))) {
                                    activity.cacheService.setReadyFlag(audioURL, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (readFromCacheEnabled && activity.isCachedFileAvailable(cacheItem.uri)) {
                                    activity.cacheService.setReadyFlag(audioURL, true);
                                } else {
                                    activity.cacheService.setStatus(audioURL, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads are enqueued again only when resuming is on, and
                            // only for cacheable, non-stream items.
                            if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                // enqueue to start download
                                if (item.isCacheable() && !item.source.isStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!samePlaylist || !currentIsPlaying)) {
                                activity.cacheService.setStatus(audioURL, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the status is
                        // left unchanged and not counted as a change.
                        if (samePlaylist && currentIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(audioURL, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(audioURL, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(audioURL, CacheItem.CacheStatus.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    } // for
                } else {
                    // Without a bound audio service, only the ready flag and the downloaded status
                    // are reconciled, and playing states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioURL = item.uri;
                        if (activity.cacheService.isTracked(audioURL)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(audioURL);
                            if (cacheItem.ready) {
                                if (readFromCacheEnabled && activity.isCachedFileAvailable(cacheItem.uri)) {
                                    continue;
                                }
                                activity.cacheService.setReadyFlag(audioURL, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (readFromCacheEnabled && activity.isCachedFileAvailable(cacheItem.uri)) {
                                    activity.cacheService.setReadyFlag(audioURL, true);
                                } else {
                                    activity.cacheService.setStatus(audioURL, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled by onStop does not touch the list.
            if (isCancelled()) return;

            // doInBackground returns a Boolean, so the cast holds.
            if ((Boolean) result) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } //onPostExecute
    } // CacheSyncTask

    /////////////////////////////////////////////////////////////////////////////////////
    // Callbacks

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's
         * current playlist with the stored shuffle and repeat modes. NOT_LOADED starts an
         * expansion. ERROR stops the refresh animation only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean samePlaylist;

            if( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one shown so far.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548689_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    // use the loaded playlist with the current repeat and shuffle modes
                    playlist = loadedPlaylist;
                    // The stored preferences override the modes saved in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through the manager's SAVE
                    // action.
                    savePlaylist();

                    // The service is switched to the new instance when it held no playlist or held
                    // the old local one, even when applyLoadedPlaylist returned early.
                    if (samePlaylist) {
                        // make sure the service uses this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // from the start
                    }

                    refreshPlaybackUi();
                    // A paused track makes its time blink, as in onServiceConnected.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }

                }
            } else if( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved file exists, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same handling as LOADED without the save step, and the refresh animation stops
                // in either case.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548689_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    // use the expanded playlist with the current repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        // make sure the service uses this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // from the start
                    }

                }
                stopRefreshAnimation();

            } else if( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

            } else if( "com.miritix.titi.Audio548689.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusCode = intent.getStringExtra("com.miritix.titi.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // The STATUS extra must be a PlaylistLoadStatus constant name, or valueOf throws.
                    // Only expansion errors stop the refresh animation.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        } //onReceive
    } // PlaylistManagerReceiver

    /**
     * Handles service broadcasts. Every one of them is ignored unless this playlist is the
     * service's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcasts that apply to the current playlist
            if (!isPlaylistActive()) {
                return;
            }

            if ( "com.miritix.titi.broadcast.STATE_CHANGED".equals(action) ) {
                String playbackStateText = intent.getStringExtra( "com.miritix.titi.extra.STATE" );
                // The STATE extra must be a PlaybackState constant name. valueOf throws on any
                // other value, null included.
                switch (AudioService.PlaybackState.valueOf(playbackStateText)) {
                    case Stopped:
                        // make sure seekbar has been assigned
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // The pause button appears already while the track is being prepared.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // The full refresh reads title, duration and position, and restarts the
                        // once-a-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // make time blink
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.miritix.titi.broadcast.POSITION_CHANGED".equals(action) ) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0.
                    int msec = intent.getIntExtra("com.miritix.titi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }

            } else if ( "com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String title = intent.getStringExtra("com.miritix.titi.extra.NOW_PLAYING_TEXT");
                // Empty or absent text shows no_track. Non-empty text is replaced with "" while
                // the service is stopped and the title shows something other than no_track.
                if (title != null && title.length() != 0) {
                    // if service is stopped and title doesn't show "No track", erase the text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if ( "com.miritix.titi.broadcast.TRACK_CHANGED".equals(action) ) {

            } else if ( "com.miritix.titi.broadcast.ERROR".equals(action) ) {
                // The error message replaces the title. When the message is absent, nothing
                // changes.
                String errorText = intent.getStringExtra("com.miritix.titi.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    } // AudioServiceReceiver

}

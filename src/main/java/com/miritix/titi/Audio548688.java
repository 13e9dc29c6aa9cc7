/*
 * Audio playlist screen that gets its track list either from resource arrays or through
 * Audio548688_PlaylistManager, shows it in a RecyclerView, and drives AudioService with intents
 * while following the service's state through local broadcasts. The playlist field and the bound
 * audioService and cacheService are shared by nearly every method. onStart binds both services and
 * registers the receivers; onStop saves the list, cancels CacheSyncTask, unbinds and unregisters.
 * Track info uses managed dialogs: dialog 3 starts a fetch in onPrepareDialog, and its callback
 * swaps it for dialog 2. Setting a sound goes through write-settings and storage prompts, with the
 * request held in two pending fields.
 */
package com.miritix.titi;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the control bar, and it is also the row-tap and
 * row-context-menu listener that refreshList hands to PlaylistAdapter.
 */
public class Audio548688 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstStart = true;

    /**
     * ParentChecker holds no fields, so one instance serves every screen of this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * trackInfoTask is the fetch behind progress dialog 3. It is cancelled by onDestroy and by
     * that dialog's cancel listener, and it is set back to null by the callbacks when a result is
     * shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * pendingTrack is the item whose info dialog 3 is fetching. It is saved as GettingTrackInfo
     * and read back in onCreate, so the fetch can start again when the dialog is prepared after
     * recreation.
     */
    AudioItem pendingTrack;
    /**
     * lastBadHtml holds the last stream uri whose info fetch failed with code -1 or -3;
     * onPrepareDialog checks it through isNewHtml and shows that stream without querying it again.
     */
    volatile String lastBadHtml;

    /**
     * showingTrackInfo is set true right before showDialog(2) and set false by dialog 2's OK and
     * cancel listeners, so its value tells whether dialog 2 is meant to be on screen.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * These strings are the contents of dialog 2. They are filled by showTrackInfo or
     * TrackTagsCallback and carried across recreation through the saved state; a null or empty
     * value hides that section, except the title, which shows a placeholder instead.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;

    private TextView totalTimeView;
    private SeekBar seekBar;

    private MenuItem refreshItem;

    /**
     * statusText mirrors the last text passed to setTrackTitle, even while the view is missing.
     * refreshPlayerUi and the Stopped handling compare it with no_track, and it is saved as
     * StatusText.
     */
    private String statusText;

    /**
     * -1 means no ringtone request is waiting for a permission result.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds request code 1, 2 or 3 for pendingTrackIndex; the two fields are always set and
     * cleared together.
     */
    private int pendingPermissionCode = -1;

    /**
     * -1 until onCreate picks the default from AppLabel.
     */
    int fallbackLabelId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBinding marks a bind call in progress and is not cleared by onServiceConnected, so
     * once connected both flags are true until onStop resets them. cacheBound instead takes
     * bindService's own result in onStart and is set again when the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBinding = false;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * playlistExpandable chooses the load path: through the playlist manager and its JSON file, or
     * straight from the resource arrays. refreshNeeded keeps the refresh menu item, and
     * progressPending remembers a spinner that was asked for before the menu existed. All three
     * are saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressPending;
    private boolean retainingInstance;

    private boolean autoPlayPending;
    /**
     * -1 means the launching intent requested no track.
     */
    private int autoPlayTrack = -1;

    /**
     * Each of these flags gates one context-menu entry and its handler in onContextItemSelected;
     * shareOptionEnabled instead gates the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private boolean blinkVisible = false;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;

    private Toast toast = null;
    /**
     * toolbarColor is the last swatch colour applied to the control bar; it stays 0 while only -1
     * has been passed to onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * These are defaults until applyThemeColors replaces them from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * playlist is this screen's list. After onServiceConnected adopts the service's instance, the
     * two are one object, so index and mode changes made here are seen by the service as well.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    protected LinearLayoutManager layoutManager;

    private CacheController cacheController;

    /**
     * cacheTask is started when the cache service connects and is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The handler is created when the activity is constructed, on the main thread, so runnables
     * posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view's visibility; blinkVisible holds the state the next
     * tick applies. stopBlinking stops it and makes the view visible again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // No toggling happens until setCurrentTimeText has looked up and cached the
            // current-time view, because the field can still be null.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The play and pause buttons are looked up once and kept for the activity's life; unlike the
     * title view and seek bar, onStop does not drop them.
     */
    private ImageButton playButton;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       final IBinder service) {

            // The binder hands the service over through a reference. The null checks below allow
            // for get() returning null.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            // serviceBound is set even when get() returned null, and the rest of this callback
            // checks audioService before using it.
            serviceBound = true;

            // The controls are drawn here from the lists as they are before the hand-off below.
            // Within this callback only playTrack, when auto-play fires, draws them again.
            refreshPlayerUi();

            if (audioService != null) {
                // A service that was already paused on this list when the screen connected gets
                // its blinking time display started here, the same as the Paused broadcast would.
                if (isPlayingOurPlaylist()) {
                    switch (audioService.getPlaybackState()) {
                        case Paused:
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours. When its list holds the
                // same tracks, this activity adopts the service's instance so the current index
                // and state are shared, and the adapter is pointed at it. A service playing an
                // unrelated list is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // have to set it
                    audioService.setPlaylist(playlist);
                    // The service gets the list with a start position of 0 and auto-start off;
                    // playback begins only through the play intents that playTrack sends below.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // The cast relies on refreshList having installed a PlaylistAdapter. If no
                        // list has been shown yet, the adapter is null and only this activity's
                        // field changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index from the launching intent wins over autoPlayPending.
                // Both are cleared so playback is started once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Both indicators are drawn from the stored preferences, not from the service, so they
            // show the saved modes even when the service plays another list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       final IBinder service) {

            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache file is selected and loaded before the sync task starts, because
            // CacheSyncTask reads the cache service's tracked entries for every row.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio548688_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio548688.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache controller is dropped with the connection.
            cacheController = null;
        }
    };

    /**
     * Builds the share text for an item. With a title, the artist, album and year that are present
     * follow in parentheses, separated by commas. Title Intro, artist Band and album Live give
     * Intro (Band, Live); album Live alone gives Intro (Live). Items that show their uri get it
     * appended after a space. Without a title the uri is used alone. The result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String name = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            // For example, artist Band, album Live and year 1999 give Intro (Band,
                            // Live, 1999).
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        }
                        else {
                            // A year alone gives, for example, Intro (1999).
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                // hasLink decides whether the uri is appended; a titled item without a link never
                // shows its uri.
                if (item.hasLink()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                trackName = name;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor uri, still goes through listening_to, with an
        // empty name.
        return getString(R.string.listening_to, trackName);
    }

    private void setItemAsSound(
            final int requestCode, final int index) {

        // These are stored before any prompt, because the answer comes back later through
        // onRequestPermissionsResult or onActivityResult. -1 in either field means no request is
        // pending. Request codes 1, 2 and 3 select ringtone, notification sound and alarm sound.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        // Only storage access is checked here. Callers check the write-settings grant before
        // calling: onContextItemSelected directly, and onActivityResult after the settings screen.
        if (ContextCompat.checkSelfPermission(Audio548688.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio548688.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.

                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons, so which tells them apart: only
                // BUTTON_POSITIVE issues the permission request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // onRequestPermissionsResult reads pendingTrackIndex for this
                                // code and then clears both fields.
                                ActivityCompat.requestPermissions(Audio548688.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                // do not reset pending vars here
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any choice but the positive one drops the pending request.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Backing out of the dialog, or any other cancel, clears the request just as the
                // Cancel button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                     }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio548688.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

                // the callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The request code maps to a RingtoneManager type; an unknown code starts nothing
                // and just clears the pending fields below.
                case 1: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default : break;
            }
            // Both fields are cleared once the service has been started with the index.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // applyThemeColors resets both indicators to inactiveColor, so after it runs they show
            // the mode again only once one of these update methods is called.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The SHUFFLE branch keeps the current drawable and only recolors it. The other
                // branches restore the shuffle icon.
                case SHUFFLE: {
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setShuffleMode(Playlist.PlaybackOrder mode, String msg) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // Our playlist was already shuffled above. When the service holds the same tracks
                // it is left alone, so the order is not shuffled a second time; after
                // onServiceConnected it can be the very same instance. A service list with other
                // tracks is shuffled on its own.
                if ((playlist == null) || (servicePlaylist.hasSameTracks(playlist) == false)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored preference take the requested mode even when neither list
        // exists, so the choice still applies to the next list built from getShuffleMode.
        updateShuffleIndicator(mode);

        // store this in preferences so it will be in effect next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as the enum's name() and read back with valueOf in
                // getShuffleMode, so the text must stay a constant name. commit() blocks until the
                // value is written.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass a null message and change the mode without a toast; indicator taps in
        // onClick pass a message, which is shown.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
     }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK uses its own icon. OFF and ALL_TRACKS share the plain repeat icon and
                // differ only in color.
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike setShuffleMode, the service is told through its own setRepeatMode call rather
        // than by writing a field of its list.
        if (audioService != null) {
            // The service and the local list both get the mode, so it holds whichever one drives
            // playback.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // store this in preferences so it will be in effect next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
            }
    }

    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // The same listener is attached to OK and Cancel, and callers tell them apart by which; a
        // back-key cancel goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(Audio548688.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while the service is playing
        // and holds this screen's list; a service playing another list always leaves play showing.
        boolean showPause = (isPlaying && isPlayingOurPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color was found. The control bar keeps its background and only the
        // text colors are reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor; // record this
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The text colours are applied on every call, with or without a swatch. The base class
        // calls this from onPostCreate with -1 as the text colour.
        applyThemeColors(textColor);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain needs both the service and the seek bar. onStop sets seekBar to null,
            // which ends the chain at its next tick.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        // pos is -1 here, and SeekBar clamps progress to its minimum, so the bar
                        // shows the start.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reschedules itself once a second while the service is
                        // playing. When playback pauses or stops the chain ends, and
                        // refreshPlayerUi starts it again. Positions use the same unit as
                        // getDuration, which sets the bar's maximum.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void promptWriteSettings(
            final int requestCode, final int index) {
        // These are the same pending fields as in setItemAsSound. onActivityResult with code 50
        // replays them if the grant was given.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // This opens the system write-settings screen for this package. The result
                        // returns to onActivityResult under request code 50.
                        intent.setData(Uri.parse("package:com.miritix.titi"));
                        // The pending fields are not cleared here, so onActivityResult can replay
                        // the request after the system screen returns.
                        startActivityForResult(intent, 50);
                        // do not reset the pending vars here
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548688_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent names come from a string-array resource; the base class loads the first one
        // that exists as the Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view cannot be found, so the text is still saved
        // and compared later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String time) {
        // Views are looked up on first use and cached. onStop drops only the title view and the
        // seek bar, so both time views stay cached across a stop.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void applyThemeColors(int toolbarTextColor) {

        // -1 stands for no color supplied. With a toolbar_theme, its accent becomes the active
        // color. Without one, the active color keeps its previous value.
        if (toolbarTextColor == -1) {
            // check for a custom color
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = toolbarTextColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.activeColor = toolbarTextColor;
        }

        // The inactive color is a muted form of the active one when a toolbar theme exists, and
        // the same color otherwise. Shuffle and repeat indicators start inactive; the update
        // methods recolor them by mode.
        this.inactiveColor = this.activeColor;
        // With no toolbar theme and -1 passed, activeColor keeps its starting 0xDFFFFFFF and
        // inactiveColor becomes that same value.
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
           textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // Only the layout is set here; the control bar inside it is a ViewStub that onCreate
        // inflates later.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // A dialog built here is cached by the activity and reused by later showDialog calls until
        // removeDialog drops it; onPrepareDialog runs on every show.
        switch (id) {
            // 2 is the track info dialog and 3 the progress dialog shown while info is fetched.
            // Both numbers are also used in the showDialog and removeDialog calls in this class.
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // setCancelable(true) lets the back key dismiss the dialog through the cancel
                // listener, which resets showingTrackInfo like OK does.
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio548688.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showingTrackInfo is saved with the instance state and read by
                                // onPrepareDialog, so it must be false once the dialog is
                                // dismissed.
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
            }
            case 3 : {
                // The dialog is indeterminate because a fetch reports no progress count;
                // cancelling it cancels the fetch too.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel that comes after the fetch has finished, when trackInfoTask is
                        // already null, keeps the cached dialog; only a cancel during a fetch
                        // removes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog drops the cached instance. The next showDialog(3)
                            // rebuilds it, and onPrepareDialog starts a fresh fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                // Any other id goes to the Activity default.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 : {
                // The dialog is filled only while showingTrackInfo is true. Each optional section
                // below hides its heading, divider and text when its value is empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // A missing title shows track_has_no_title instead, while the other
                            // sections are hidden when empty.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                tv.setText(trackInfoTitle);
                            }
                            else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        tv = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        // Album, year, trackInfoShoutcast and description follow the same
                        // show-or-hide rule as artist.
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        tv = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        tv = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = trackInfoView.findViewById(R.id.shoutcast_text);
                        // trackInfoShoutcast is non-empty only when showTrackInfo built it from
                        // stream metadata; TrackTagsCallback and the plain branch always leave it
                        // empty.
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        tv = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // set scroll after data provided
                                final ScrollView
                                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; ScrollView clamps scrollTo to the current content
                                    // height. trackInfoScrollY is 0 for a newly opened dialog and
                                    // the saved value after recreation.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3 : {
                // onPrepareDialog runs each time dialog 3 is shown, so every showDialog(3) starts
                // a new fetch for pendingTrack. The fetch ends in showTrackInfoDialog, or for
                // files in TrackTagsCallback, which removes this dialog and shows dialog 2.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.source.isStream()) {
                        // Live streams are queried only when their uri differs from lastBadHtml.
                        // Otherwise the dialog shows the item with empty metadata and no request
                        // is made.
                        if (isNewHtml(item.uri)) {
                            // StreamInfoCallback records the uri in lastBadHtml on error codes -1
                            // and -3. The next request for that stream then skips the query and
                            // shows the item with StreamMetadata.empty(), which gives the plain
                            // title and no listener lines.
                            pendingTrack = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new StreamInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else {
                            // just show what we have
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        TrackMetadataListener listener = new TrackTagsCallback(this, item);
                        if (item.isAsset()) {
                            // The asset descriptor is opened here on the main thread and then
                            // closed by AssetTrackInfoTask after reading.
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist folder when one is set: folder
                                // music and uri a.mp3 give music/a.mp3. A null or empty folder
                                // leaves the uri as it is.
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                // The asset could not be opened, so the dialog falls back to the
                                // playlist item's own fields. The switch is posted, as in
                                // showTrackInfoDialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other non-stream item is read from its uri by
                            // RemoteTrackInfoTask; both file tasks report through
                            // TrackTagsCallback.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // There is nothing to fetch, for instance after pendingTrack was cleared.
                    // Removal is posted instead of being done inside onPrepareDialog, while the
                    // dialog is still being shown.
                    if (handler != null) {
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            // With sharing on, the share item is forced into the action bar with the share icon;
            // otherwise it is removed from the inflated menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. refreshItem stays null
        // otherwise, so showRefreshProgress only records progressPending.
        if (refreshNeeded) {
            // refreshItem is taken from the newly inflated menu, so a spinner requested before
            // this point is applied now through progressPending.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop is sent even when the service plays another list, and the item counts as
            // handled with or without a service.
            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off : {
                // The shuffle choices leave handled false, so after the mode changes the item is
                // also passed to the base class.
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off : {
                // Without a playlist the repeat choices do nothing and fall through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh : {
                // try expanding this list again
                savePlaybackState();
                // The visible row was saved just before this, so refreshList can scroll back to it
                // when the expanded list arrives.
                expandPlaylist();

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track : {
                // This entry only shows no_current_track; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share : {
                String trackName = "";
                // When the service has a track, its current title wrapped in listening_to comes
                // first, then the uri after a space when the item has a link; a title equal to
                // no_track leaves only the uri.
                if ((audioService != null) && audioService.hasCurrentTrack()) {

                    String currentTitle = audioService.getCurrentTitle();
                    if ((currentTitle != null) && (currentTitle.length() > 0)) {
                        // The no_track placeholder is never shared as a title.
                        if (currentTitle.equals(getString(R.string.no_track)) == false) {
                            trackName = getString(R.string.listening_to, currentTitle);
                        }
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasLink()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += current.uri;
                    }
                }
                else {
                    // Without a track in the service, the local current row is described instead.
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        trackName = describeTrack(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the share text names the app label.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            AppLabel.getText(this, fallbackLabelId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // make sure the menu selection is updated
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The radio state is rebuilt from preferences each time the menu opens.
                item = subMenu.findItem((this.getShuffleMode() ==
                        Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode mode = this.getRepeatMode();
                int id;
                // ONE_TRACK and ALL_TRACKS check their own items; OFF and any other value check
                // the off item.
                switch (mode) {
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF :
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so play starts on
                    // it even if another list was loaded.
                    audioService.setPlaylist(playlist); // set current list before we play it
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Playback starts at the list's current index, or 0 without a playlist.
                    int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.miritix.titi.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is also sent with the bind in onStart and with the download
                    // auto-play intent.
                    intent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, it moves the track. Otherwise only the local
                // selection moves, and the rows are redrawn without starting playback.
                if (isPlayingOurPlaylist()) {
                    // The service moves within its own list, which is this screen's list when
                    // isPlayingOurPlaylist is true.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as prev: the service advances its own track, or the local list
                // advances as a manual step.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The tap toggles against the stored mode, not the list's own field, so it works
                // before a list exists.
                if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                // Each case moves to the next mode and passes a toast naming it; the preference is
                // written by setRepeatMode.
                switch (mode) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate installs audio_main through the setContentView() hook and sets up the
        // action bar, so every lookup below can find its view.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio548688_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root already has, instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            // inflate() replaces the stub with the music_controls layout, so the control buttons
            // below can be found only after this call.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each listener is attached once per creation; a button missing from the layout is
        // skipped.
        if (playButton == null) {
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler. This and later uses of recyclerView are not
        // null-checked.
        recyclerView =
                findViewById(R.id.recycler);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // fallbackLabelId becomes the app label's string resource, or 0 when the label is plain
        // text; AppLabel.getText then loads the label itself.
        if (fallbackLabelId == -1) {
            fallbackLabelId = AppLabel.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The track info dialog counts as being restored when it was showing, or when a fetch
            // was pending, at save time.
            restoringTrackInfo = showingTrackInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The saved item must be Parcelable to travel in the bundle. Once it is restored, the
            // fetch starts again when dialog 3 is prepared.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =  savedInstanceState.getString("StatusText");
            // Only a saved non-null status is shown here; otherwise the title stays as the layout
            // gave it until refreshPlayerUi runs in onStart.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the menu and load-path flags. The branch below recomputes
            // playlistExpandable whenever no load is already running.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read on a fresh start only, so a recreated screen does not play the track again.
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is a row index, or -1 when the extra is absent. It is consumed by
            // onServiceConnected or refreshList, whichever first runs with both a list and a
            // service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is started. The result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio548688_PlaylistManager.isLoadingOrExpanding(this)) {
            // This recomputes the flag from the track type and file arrays even after recreation,
            // so it overrides the restored value.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548688_track_types, R.array.Audio548688_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean trackInfoShown = showingTrackInfo || restoringTrackInfo;
                // An expandable playlist is loaded through the playlist manager service instead of
                // being built here. The argument is a maximum age: DateUtils.DAY_IN_MILLIS, one
                // day. It is 0 when the track info dialog is open or being restored.
                loadPlaylist(trackInfoShown ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A playlist that does not need expanding is built at once from the resource
                // arrays. This key must match the one in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio548688/playlist_991138_861315_548688";
                expander = expander.setResources(this, R.array.Audio548688_track_files, R.array.Audio548688_track_titles, R.array.Audio548688_track_descriptions, R.array.Audio548688_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Modes come from preferences so the user's last choice applies to the new list.
                expander.playbackOrder = getShuffleMode();

                expander.repeatMode = getRepeatMode();

                expander.ownerName = this.getClass().getName();

                // The list is built synchronously, so it exists before onStart binds the service
                // and onServiceConnected can hand it over.
                this.playlist = expander.build();

                // audioService is still null on this path, because the bind happens in onStart, so
                // refreshList only installs the adapter and scrolls; the auto-play request waits
                // for onServiceConnected.
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are computed here. On recreation they came from the
            // bundle above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548688_track_types, R.array.Audio548688_track_files);
                this.refreshNeeded = playlistExpandable;
            }
            if (Audio548688_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets progressPending, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme if one is set.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // AdManager again leaves the content ad layout empty and hidden.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its result is not delivered to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already run by this point, so clearing pendingTrack does not
        // affect the saved bundle.
        pendingTrack = null;
        // Dropping the reference makes every audioService null check treat the service as gone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and the current track are saved on every pause.
        savePlaybackState();
        // retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared on each
        // pause.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's status decides what happens: EXPANDED expands again, SAVED reloads the
            // file, and any other status does nothing.
            PlaylistLoadStatus status = Audio548688_PlaylistManager.getStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistLoadStatus.SAVED) {
                // This is the same one-day maximum age as in onCreate (86,400,000 ms). A SAVED
                // status reloads the file. An EXPANDED status returned above and expanded again
                // instead.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is written only while set, so a restore reads null otherwise.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is up. Otherwise it
        // is not written and restores as 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode =
                PodcastPreferences.getPlayerMode(this);

        // connect to the service so we can get current track
        // and other state data
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.titi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then
            // arrives in playbackConnection.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so onStop unbinds only a bind that the system
        // accepted.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // register for broadcasts
        if (audioServiceReceiver == null) {
            // Receivers are registered only while their field is null. onStop unregisters them and
            // nulls the field, so each start and stop pair registers each receiver once.
            IntentFilter intentFilter =
                    new IntentFilter("com.miritix.titi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.titi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.titi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.titi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.miritix.titi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.titi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.titi.Audio548688.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are drawn once from the current state. With no service reference yet, they
        // show the disabled no_track look until onServiceConnected draws them again.
        this.refreshPlayerUi();
    }

    private void refreshPlayerUi() {

        // The seek bar is looked up on every call, unlike the other views, because onStop drops
        // it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are active only while the service plays this activity's playlist. A
            // service playing another list leaves them disabled, with placeholder text.
            if ((audioService != null) && isPlayingOurPlaylist()) {
                // With the service playing this list, the bar's maximum, progress, title and times
                // all come from the service.
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown: no cached view,
                    // no status, or the no_track placeholder. Text set by broadcasts, such as an
                    // error message, is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    String currentTime = "";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeking happens only for user drags. The progress updater and the broadcasts
                // call setProgress, which reports isFromUser as false, so they never seek the
                // player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                        if (isFromUser) {
                            if (audioService != null) {
                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // A fresh seek listener is attached on each call; it only seeks while the service
                // plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn when the controls are disabled, so they reflect that this
                // list is not playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // send a save message to the service, if we are the primary source and NOT already saving
        if (playlistExpandable && !Audio548688_PlaylistManager.isSavingOrExpanding(this)) {
            // An expand already in progress was started with SAVE_AFTER_EXPANDING, which is why a
            // separate save is skipped while expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            // onPostExecute checks isCancelled, so the cancelled task never redraws the list after
            // the stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding is released whether or not its connection has arrived.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // take care of broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;
        // This also clears progressPending, so the spinner is not shown again when the menu is
        // recreated.
        hideRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its select and context-menu
            // listener; later calls swap the new list into the same adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548688));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is kept in the activity's own preferences by savePlaybackState, a separate
        // file from getPrefs().
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // With nothing saved, listIndex defaults to 0 and the list starts at the top.
        if (prefs != null) {
            int listIndex =
                    prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service reports it is stopped, or it is paused on a
                // different list. A paused copy of this list is not restarted.
                boolean playable = audioService.isStopped() ||
                        (audioService.isPaused() && !match);
                if (playable) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is used at most once, whether or not it played.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // With no row requested and no pending auto-play, the method returns here and
                    // leaves autoPlayPending as it is.
                    return;
                }
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                boolean playable = audioService.isStopped() ||
                        (audioService.isPaused() && !match);
                if (playable) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager is asked to load the saved JSON file, with the age limit the caller gives, 0
        // or one day. Its answers are handled by PlaylistManagerReceiver, which onStart registers.
        Intent intent = new Intent("com.miritix.titi.Audio548688.PlaylistManager.action.LOAD",
                null, this, Audio548688_PlaylistManager.class);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548688_playlist.json");
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.titi.Audio548688.PlaylistManager.action.SAVE", null, this, Audio548688_PlaylistManager.class);
        // This is the same file name that loadPlaylist and expandPlaylist pass, so save, load and
        // expand all work on one file.
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548688_playlist.json");

        // The manager reads the playlist from this static, so it is set before the SAVE action is
        // started.
        Audio548688_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
            // This preference file holds the stored shuffle and repeat modes. It is separate from
            // getPreferences, which holds listIndex and the playback fields.
            return getSharedPreferences(
                "com.miritix.titi.AudioActivity", Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {
        final Intent intent =
            new Intent("com.miritix.titi.Audio548688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548688_PlaylistManager.class);

        // The manager receives this list, with its key and current modes, through the static. The
        // track resource ids go through the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548688/playlist_991138_861315_548688";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.playbackOrder = getShuffleMode();

        expander.repeatMode = getRepeatMode();

        expander.ownerName = this.getClass().getName();

        Audio548688_PlaylistManager.setLoadedPlaylist(expander.build());

        // The manager receives the resource ids, not the arrays, and reads the track files,
        // titles, descriptions and types itself.
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548688_track_files);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548688_track_titles);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548688_track_descriptions);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548688_track_types);
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548688_playlist.json");
        intent.putExtra("com.miritix.titi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshProgress();
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        // With nothing stored, the default name is SEQUENTIAL, so a first run reads back
        // SEQUENTIAL.
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null. A stored string that is not a PlaybackOrder constant
            // name throws IllegalArgumentException. The null fallback below is therefore reached
            // only when prefs is null. Renaming an enum constant invalidates values already
            // stored.
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getShuffleMode: the stored text must be a RepeatMode constant name or
            // valueOf throws, and the fallback runs only without prefs.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        // Without a layout manager nothing is saved, including the playback fields.
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is true only when the service exists, this activity has a playlist, and the two lists
     * are the same by isSameAs.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before M, system settings need no runtime grant, so the answer is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // true unless the device reports that it has no telephony
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index is set even when nothing is played, for example when the adapter or
            // the service is missing.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter, which holds the same list once refreshList has
            // run.
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            // The service is given this list before the play intent is sent, so TRACK_INDEX refers
            // to this list's rows.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.miritix.titi.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached view makes refreshPlayerUi treat the title as unset. The new
            // track's title is then written even when statusText already holds text.
            trackTitleView = null; // reset it

            // The service reference can still be set after onServiceDisconnected cleared
            // serviceBound. The play intent is reused for the bind. onServiceConnected refreshes
            // the UI, so the refresh below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Always returns audio_event: Audio lowercased, followed by _event.
     */
    private static String getEventName() {
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        switch(requestCode) {

            // 50 is the request code given to startActivityForResult in promptWriteSettings. The
            // result code is not used; canWriteSettings checks the permission directly. When it is
            // granted, the stored request is replayed through setItemAsSound, which may then ask
            // for storage access.
            case 50: {
                if (canWriteSettings()) {
                    // can just continue here
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        setItemAsSound(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default :
                break;
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    // pendingTrackIndex holds the playlist index stored by setItemAsSound. It is
                    // not kept in the saved instance state.
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Both fields are cleared after every result, including codes passed to super, so a later
        // result never acts on a stale index.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private void startSetRingtoneService(int index, int type) {
        // External storage must be mounted; setItemAsSound requested WRITE_EXTERNAL_STORAGE for
        // this.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // pendingTrackIndex is not saved, so after recreation it is back at -1. That index
                // fails here and shows error_could_not_get_selected_item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound.
                    boolean canSet = !item.source.isStream();
                    if (canSet) {
                        // A ringtone needs hasTelephony() to be true. Notification and alarm
                        // sounds are set on any device.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the type go to SetRingtoneService
                            // as extras; SetRingtoneReceiver is registered for the RINGTONE_SET
                            // and ERROR broadcasts.
                            intent.putExtra("com.miritix.titi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.miritix.titi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.miritix.titi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {

        String lineSeparator = System.getProperty("line.separator");
        // The metadata is compared by reference with StreamMetadata.empty(). Only null or a value
        // identical to what empty() returns takes the plain branch.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // getSongTitle must not return null here, because length() is called on it. In the
            // lines below, any non-zero online value counts as online.
            String songTitle = metadata.getSongTitle();
            if (songTitle.length() > 0) {
                // For example, title Intro and song title Live set, on a platform whose line
                // separator is a newline, give Intro, two newlines, then Live set.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + songTitle;
            }
            else {
                trackInfoTitle = item.title;
            }
            // This builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            trackInfoShoutcast =
                    getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections. The description comes from the playlist item, not from the metadata.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * This is called from a fetch callback. The pending fields are cleared at once. The dialog
     * swap is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // Dialog 3 is removed first. The fields are filled before showDialog(2),
                    // because onPrepareDialog for dialog 2 reads them during that call.
                    Audio548688.this.removeDialog(3);
                    showTrackInfo(item, metadata);
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio548688.this.showDialog(2);
                }
            };
            handler.post(r);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. lastBadHtml survives recreation under
     * the key LastBad7Html.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && (uri.equals(this.lastBadHtml) == false);
    }

    // keeps the playback service's playlist in step with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without both a service and a new list, the service is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match this.playlist, it is synced only if it is
                // the same as the new list by isSameAs. Otherwise the method returns without
                // touching the service, which keeps playing its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried over. Its index is reused when it
                    // still points at the item the service is playing. Otherwise the item is
                    // looked up in the new list, first as an item, then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()) == false)) {
                        // find the current track in the new list, if available
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        // For example, if the service list's index 2 holds the playing item, 2 is
                        // reused for the new list. If index 2 held another item and the playing
                        // item is found at 4 in the new list, the new list moves to 4.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // has a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached whenever the service and the new list both exist, except after the
            // early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);

            String eventName = Audio548688.getEventName();
            String category = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Each context item carries the playlist index as its item id and the action
                    // as its group id: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
                    // track info. onContextItemSelected reads them back in that form.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets the action entries below under a generic title, but
                    // no track info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry is offered only on devices with telephony;
                    // startSetRingtoneService checks again before setting it.
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no playlist index, so the item is not one built by
        // onTrackContextMenu and goes to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 (track info) is handled after this switch. Groups 1 to 3 are also the request
        // codes used by setItemAsSound and onRequestPermissionsResult, so all three places must
        // stay in step. Groups 11 to 19 act on the download cache and on playback of the chosen
        // row.
        if (groupId != 6) {
            switch (groupId) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs the write-settings grant first. Without it the
                        // system screen is offered, and the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setItemAsSound(1, index);
                        } else {
                            promptWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(2, index);
                        } else {
                            promptWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(3, index);
                        } else {
                            promptWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                            AppLabel.getText(this, fallbackLabelId));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download then play, for remote and non-live items only. The play intent carries
                // the index, the playlist id and the manager prefix. It is handed to the cache
                // service as the autoplay intent.
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream()) {

                            int requestCode = RequestCodeGenerator.next();

                            String title = audioItem.title;

                            Intent autoPlayer = new Intent("com.miritix.titi.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayer.putExtra("com.miritix.titi.extra.TRACK_INDEX", index);
                            autoPlayer.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayer.putExtra("com.miritix.titi.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayer.putExtra("com.miritix.titi.extra.PLAYLIST_MANAGER_PREFIX", Audio548688_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayer.putExtra("com.miritix.titi.extra.TITLE", title);
                            }
                            // A pending LOAD intent for this screen's playlist file travels inside
                            // the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent =
                                Audio548688_PlaylistManager.createLoadIntent(this,
                                        "Audio548688_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, RequestCodeGenerator.next(),
                                            loadIntent,
                                            0);
                            autoPlayer.putExtra("com.miritix.titi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // PendingIntent matching ignores extras. Each pending intent here
                            // therefore gets its own request code from RequestCodeGenerator.next().
                            // With a shared code and flags 0, an earlier pending intent for the
                            // same action and component would be handed back with its old extras.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayer, 0);
                            // A null pending intent shows error_unable_to_start_audio_service and
                            // starts no download.
                            if (autoPlayIntent != null) {
                                // The bound cache service is used directly when connected.
                                // Otherwise the same request goes out as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    // start playback once the download completes
                                    Intent intent = new Intent("com.miritix.titi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.miritix.titi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.miritix.titi.extra.AUTOPLAY", true);
                                    intent.putExtra("com.miritix.titi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String category = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues the download without playing, for remote and non-live items only.
                case PlaylistAdapter.GROUP_DOWNLOAD: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.miritix.titi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.titi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.miritix.titi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // 14 and 15 both play the row.
                case PlaylistAdapter.GROUP_PLAY:
                case 15: {
                    playTrack(index);

                    String eventName = getEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }
                // Pause, like stop below, applies only when the row is the current track of the
                // list the service is playing.
                case PlaylistAdapter.GROUP_PAUSE: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case PlaylistAdapter.GROUP_STOP: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the stored position to 0. The player seeks only when the row is the
                // current track. Otherwise only the cache service's record changes, and nothing
                // happens without a cache service.
                case PlaylistAdapter.GROUP_PLAY_FROM_START: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded file, through the bound service or through a DELETE
                // intent.
                case PlaylistAdapter.GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.miritix.titi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.titi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to super, which decides the return value.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else if (playlist != null) {
            // Group 6 with no playlist, or with a null item, still reports the item as handled.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // The progress dialog (3) fetches the info for pendingTrack in onPrepareDialog.
                pendingTrack = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the options menu exists, the spinner is remembered in progressPending.
     * onCreateOptionsMenu shows it once the refresh item is found.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // The refresh_progress layout takes the place of the refresh icon as the item's action
            // view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // progressPending is cleared even without a menu, so a pending spinner is not shown later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        this.progressPending = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver is registered through LocalBroadcastManager, which delivers on the main
            // thread, so onReceive can update views directly.
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other playlist, so these
            // controls only follow this activity's list.
            if (isPlayingOurPlaylist() == false) {
                return; // we do NOT care
            }
            else if ("com.miritix.titi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.miritix.titi.extra.STATE");

                // valueOf throws on a null or unknown state name, so the service must send a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Stopped : {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing : {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // Preparing already counts as playing for the play and pause buttons.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing : {
                        // Playing runs the full refreshPlayerUi, which sets the bar's maximum, the
                        // title and the progress, and restarts the progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused : {
                        updatePlayPauseButtons(false);
                        // Paused makes the current time blink. stopBlinking in the other states
                        // makes it visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after any state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miritix.titi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions are applied only while the seek bar is cached, and SEEK_POSITION
                    // defaults to 0.
                    int pos = intent.getIntExtra("com.miritix.titi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.miritix.titi.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a real text is replaced by
                // an empty title unless the placeholder is already shown, the same as the Stopped
                // handling above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.miritix.titi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.miritix.titi.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title, and it stays until another state or
                // text change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // No saved list was available, so it is built again from the resource arrays.
            if ("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand it
                expandPlaylist();
            }
            else if ("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced below. The service is given the new
                // list only if it had none or was playing the old one.
                boolean restorePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap and written onto the loaded
                // list. The preferences therefore win over whatever modes the loaded list holds.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio548688_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode; // preserve this
                    playlist.playbackOrder = playbackOrder; // preserve this
                    // playlist has already been reassigned, so the matches(this.playlist) check
                    // inside compares the service list with the newly loaded list, not the old
                    // one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once, now carrying the modes from the
                    // preferences.
                    savePlaylist();

                    if (restorePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null) {
                        // As in onServiceConnected, a service already paused on this list gets the
                        // blinking started here.
                        if (isPlayingOurPlaylist()) {
                            switch (audioService.getPlaybackState()) {
                                case Paused:
                                    if (blinker != null) {
                                        blinker.start();
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            else if ("com.miritix.titi.Audio548688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as PLAYLIST_LOADED: restorePlaylist compares against the old list,
                // so it must be computed before playlist is reassigned.
                boolean restorePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio548688_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode; // preserve this
                    playlist.playbackOrder = playbackOrder; // preserve this
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike PLAYLIST_LOADED, no save or player redraw follows here; the expand
                    // request already carried SAVE_AFTER_EXPANDING.
                    if (restorePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // This runs even when no playlist was handed over, so the spinner always stops.
                hideRefreshProgress();
            }
            else if ("com.miritix.titi.Audio548688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.miritix.titi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistLoadStatus constant
                    // name.
                    switch (PlaylistLoadStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            // stop any spinner in case it's running
                            hideRefreshProgress();
                            break;
                        // Load and save errors change nothing on screen.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.miritix.titi.SetRingtoneService.RINGTONE_SET".equals(action))  {
                "com.miritix.titi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache service's per-track flags in line with the files on disk and with what the
     * playback service is doing. activity must be set before execute, and its fields are read from
     * the background thread. The result is true when any flag changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548688 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service, no row is checked and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                boolean enabled = CacheSettings.isKeepOffline();
                boolean resumeQueued = CacheSettings.isResumeQueued();

                AudioItem current = null;
                boolean playingPlaylist = false;
                if (activity.audioService != null) {
                    playingPlaylist =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());

                    // AudioItem.empty() stands for no current item when the service plays another
                    // list.
                    current = (playingPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = activity.playlist.size();

                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.cacheService.isTracked(key)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.ready) {

                                    // A ready entry stays ready only while caching is enabled and
                                    // its cached file exists. An entry without a uri counts
                                    // as missing.
                                    boolean reset = !enabled;
                                    if (!reset) {
                                        reset = true;
                                        if ((activity.cacheService != null) &&
                                                (cacheItem.uri != null) &&
                                                (cacheItem.uri.length() > 0)) {
                                            reset = !(new File(
                                                    activity.cacheService.getCachedPath(cacheItem.uri)).exists());
                                        }
                                    }

                                    if (reset) {
                                        // kill it here
                                        activity.cacheService.setReadyFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    // A DOWNLOADED entry becomes ready when caching is enabled and
                                    // its file exists. Otherwise it returns to NONE. Either way
                                    // the flags changed.
                                    boolean fix = enabled;
                                    if (fix) {
                                        fix = true;
                                        if ((activity.cacheService != null) &&
                                                (cacheItem.uri != null) &&
                                                (cacheItem.uri.length() > 0)) {
                                            fix = new File(
                                                    activity.cacheService.getCachedPath(cacheItem.uri)).exists();
                                        }
                                        else {
                                            fix = false;
                                        }
                                    }

                                    if (fix) {
                                        // set it to READY here
                                        activity.cacheService.setReadyFlag(key, true);
                                    }
                                    else {
                                        // return it to NONE
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads of remote, non-live items are sent to the cache
                                // service again when isResumeQueued reports true.
                                if (resumeQueued && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        // start the download now
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {

                                    // PLAYING or STREAMING on any row other than the service's
                                    // current one, or while the service plays another list, is
                                    // marked STOPPED.
                                    boolean invalid = !playingPlaylist || !isCurrent;
                                    if (invalid) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // no playback service, so only the cache flags are synced

                    int n = activity.playlist.size();

                    // Without a playback service, only the ready and downloaded checks run;
                    // queued, playing and streaming statuses are left as they are.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String key = item.uri;
                            if (activity.cacheService.isTracked(key)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.ready) {

                                    boolean reset = !enabled;
                                    if (!reset) {
                                        reset = true;
                                        if ((activity.cacheService != null) &&
                                                (cacheItem.uri != null) &&
                                                (cacheItem.uri.length() > 0)) {
                                            reset = !(new File(
                                                    activity.cacheService.getCachedPath(cacheItem.uri)).exists());
                                        }
                                    }

                                    if (reset) {
                                        // kill it here
                                        activity.cacheService.setReadyFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    boolean fix = enabled;
                                    if (fix) {
                                        if ((activity.cacheService != null) &&
                                                (cacheItem.uri != null) &&
                                                (cacheItem.uri.length() > 0)) {
                                            fix = new File(
                                                    activity.cacheService.getCachedPath(cacheItem.uri)).exists();
                                        }
                                        else {
                                            fix = false;
                                        }
                                    }

                                    if (fix) {
                                        // set it to READY here
                                        activity.cacheService.setReadyFlag(key, true);
                                    }
                                    else {
                                        // return it to NONE
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing below hold.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only error codes -1 and -3 keep the failing URI in lastBadHtml; all other errors are
     * ignored.
     */
    static final class StreamInfoCallback implements TrackInfoTask.Listener {
        StreamInfoCallback(Audio548688 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(StreamMetadata metadata) {
            this.audio.showTrackInfoDialog(this.item, metadata);
        }

        @Override
        public final void onError(String uri, int errorCode) {
            if(errorCode == -1 || errorCode == -3) {
                this.audio.lastBadHtml = uri;
            }

        }

        final Audio548688 audio;
        final AudioItem item;
    }

    static final class TrackTagsCallback implements TrackMetadataListener {
        TrackTagsCallback(Audio548688 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Fills the track-info fields from the item and the optional metadata, then removes dialog 3
         * and shows dialog 2.
         */
        @Override
        public final void onTrackMetadata(TrackMetadata metadata) {
            // Unlike showTrackInfoDialog, this works directly rather than through the handler, so
            // it must run on the main thread; AssetTrackInfoTask calls it from onPostExecute.
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.pendingTrack = null;
            this.audio.trackInfoTitle = this.item.title;
            if(metadata != null) {
                // Tag values may be null; onPrepareDialog treats null like empty and hides that
                // section.
                this.audio.trackInfoArtist = metadata.artist;
                this.audio.trackInfoAlbum = metadata.album;
                this.audio.trackInfoYear = metadata.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }

        final Audio548688 audio;
        final AudioItem item;
    }
}

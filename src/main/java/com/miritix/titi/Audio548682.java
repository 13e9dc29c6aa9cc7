/*
 * Shows one playlist as a scrolling track list with a control bar for play, pause, previous, next,
 * seeking, shuffle and repeat. Playback runs in a bound AudioService, and downloads and offline
 * copies run in a bound AudioCacheService. onCreate builds the playlist from resources or asks the
 * playlist manager service to load or expand it. That result returns by broadcast to
 * PlaylistManagerReceiver, which installs the playlist, pushes it to the audio service and
 * rebuilds the list. onStart binds both services and registers three local receivers, onStop
 * saves, unbinds and unregisters them, and AudioServiceReceiver keeps the controls in step with
 * playback broadcasts. Shuffle and repeat choices persist in a shared preferences file, while list
 * position and player state go to this activity's own preferences.
 */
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
 * Activity that owns both service connections and the three receivers, and also acts as the click
 * listener for the controls and the track and context-menu listener for the list adapter.
 */
public class Audio548682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
   private static boolean firstRun = true;
   /**
    * Static, so one checker serves every instance; isParentReachable asks it with the "material"
    * key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private Audio548682.AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   private Audio548682.SetRingtoneReceiver setRingtoneReceiver;
   private Audio548682.PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private Audio548682.SyncCacheTask syncTask;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
    * ScrollView, onPrepareDialog restores it, and it is reset to 0 before each newly filled
    * dialog.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the text of dialog 2. A null or empty value hides that section's
    * heading, divider and text in onPrepareDialog, and all six survive recreation through the
    * saved bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while progress dialog 3 shows. It is saved as
    * "GettingTrackInfo" so a recreated activity can resume the fetch, and it is cleared once the
    * result is shown or the dialog is cancelled.
    */
   AudioItem pendingItem;
   /**
    * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and nulled when a result is shown.
    */
   TrackInfoTask pendingTask;
   /**
    * URL of the last stream whose info fetch failed with code -3 or -1. Later info requests for
    * that same URL skip the network and show the dialog without stream details. It is kept across
    * recreation under "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources need expanding by the playlist manager. It controls loading in
    * onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is started once both the playlist and the audio service are present.
    * Whichever of onServiceConnected or refreshPlaylistAdapter sees that first consumes it.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Set when the refresh spinner was asked for before the options menu existed.
    * onCreateOptionsMenu applies it, and it is kept across recreation.
    */
   private boolean refreshProgressPending;
   /**
    * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item when
    * this is false.
    */
   private boolean needRefresh;
   /**
    * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK button or by
    * cancel, and saved so the dialog can be shown again after recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheController cacheController;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Resource id for the share text fallback. It stays -1 until onCreate fills it from
    * AppLabel.getDefaultId and is used when a track yields no share text.
    */
   int fallbackLabelId;
   /**
    * pendingRequestCode holds the sound request (1 ringtone, 2 notification, 3 alarm) that is
    * waiting on a permission step. pendingTrackIndex holds that request's track index. Both
    * are -1 when nothing is pending. The dialog callbacks, onActivityResult and
    * onRequestPermissionsResult reset them.
    */
   private int pendingRequestCode;
   private int pendingTrackIndex;
   /**
    * Refreshed on every onStart from PodcastPreferences.
    */
   private PlayerMode playerType;
   private Toast toast;
   private int primaryColor;
   private int secondaryColor;
   /**
    * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bind call
    * that is still in flight, so onStart and playTrack do not bind a second time. onStop clears
    * both.
    */
   private boolean serviceBound;
   private boolean serviceBindRequested;
   private boolean ringtoneEnabled;
   private boolean notificationSoundEnabled;
   private boolean alarmSoundEnabled;
   private boolean shareEnabled;
   private boolean shareMenuEnabled;
   private boolean blinkVisible;
   private final Handler handler;
   /**
    * Display rotation captured in onCreate; -1 means it was not read.
    */
   private int displayRotation;
   /**
    * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is read only
    * on a fresh start and consumed once, either on service connection or when the playlist
    * arrives.
    */
   private int autoPlayTrack;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   /**
    * Flashes the current-time label while playback is paused. It is started by startBlink and
    * stopped by stopBlink, which also leaves the label visible.
    */
   private BlinkHelper blinkTimer;
   /**
    * Seek bar ticker that is created once and reposted to the seek bar every second only while the
    * service reports playing, so it dies out by itself when playback stops.
    */
   private Runnable progressUpdater;

   /**
    * Sets the -1 sentinels (no pending sound request, no auto-play track, unknown rotation, no
    * fallback label) and builds the two service connections, the blink runnable and the progress
    * ticker before any lifecycle method runs.
    */
   public Audio548682() {
      this.fallbackLabelId = -1;
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
      this.playerType = PlayerMode.STREAM;
      this.toast = null;
      this.primaryColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationSoundEnabled = true;
      this.alarmSoundEnabled = true;
      this.shareEnabled = true;
      this.shareMenuEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      // Connection to AudioService. On connect it reconciles this screen's playlist with the one
      // the service already holds, then performs any pending auto-play.
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. The result of get() can be null, so
            // every later use in this method checks audioService first.
            Audio548682.this.audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            Audio548682.this.serviceBound = true;
            Audio548682.this.updatePlayerUi();
            // Restores the paused blink when the service is paused on this very playlist, for
            // example after returning to the screen.
            if (Audio548682.this.audioService != null && Audio548682.this.isActivePlaylist() && Audio548682.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               Audio548682.startBlink(Audio548682.this);
            }

            if (Audio548682.this.playlist != null && Audio548682.this.audioService != null) {
               Playlist servicePlaylist = Audio548682.this.audioService.getPlaylist();
               // A service playlist that is null or empty is replaced by ours. A non-empty one
               // that isSameAs ours is adopted so that both share one instance with the service's
               // current index and state. A non-empty different playlist is left untouched.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio548682.this.playlist.isSameAs(servicePlaylist)) {
                     Audio548682.this.playlist = servicePlaylist;
                     // Start position 0 with auto start off is set on every handover, so handing a
                     // playlist to the service does not itself resume a track.
                     Audio548682.this.audioService.startPosition = 0;
                     Audio548682.this.audioService.setAutoStart(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) Audio548682.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // The service had nothing to play, so it receives this screen's playlist.
                  Audio548682.this.audioService.setPlaylist(Audio548682.this.playlist);
                  Audio548682.this.audioService.startPosition = 0;
                  Audio548682.this.audioService.setAutoStart(false);
               }

               // An explicit auto-play index wins over the generic pending flag, and both are
               // cleared so each auto-play fires only once.
               if (Audio548682.this.autoPlayTrack >= 0) {
                  Audio548682.this.playTrack(Audio548682.this.autoPlayTrack);
                  Audio548682.this.autoPlayTrack = -1;
                  Audio548682.this.autoPlayPending = false;
               } else if (Audio548682.this.autoPlayPending) {
                  Audio548682.this.playTrack(0);
                  Audio548682.this.autoPlayPending = false;
               }
            }

            // The shuffle and repeat icons are redrawn from the saved preferences, which may
            // differ from what the service reported.
            Audio548682.updateModeIndicators(Audio548682.this);
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio548682.this.serviceBound = false;
         }
      };
      // Connection to AudioCacheService. Each connect selects the cache file, loads it if needed
      // and starts a fresh SyncCacheTask.
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio548682.this.cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            Audio548682.this.cacheServiceBound = true;
            // The file selection and load must happen before the sync task runs, because that task
            // reads tracked entries from the service.
            Audio548682.this.cacheService.selectFile("audio_cache.dat");
            Audio548682.this.cacheService.loadIfNeeded("Audio548682_cache.dat");
            // The task receives this activity explicitly through its activity field, and onStop
            // cancels it.
            Audio548682.this.syncTask = new SyncCacheTask();
            Audio548682.this.syncTask.activity = Audio548682.this;
            Audio548682.this.syncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio548682.this.cacheServiceBound = false;
            // The cache controller is dropped along with the connection.
            Audio548682.this.cacheController = null;
         }
      };
      // Each tick applies the current blinkVisible state and then flips it, so the label
      // alternates between shown and hidden on every tick. Nothing happens until the label has
      // been looked up.
      this.blinkTimer = new BlinkHelper(new Runnable() {
         @Override
         public final void run() {
            if (Audio548682.this.currentTimeView != null) {
               // blinkVisible holds the state to apply on this tick, not the current state.
               Audio548682.this.currentTimeView.setVisibility(Audio548682.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
               Audio548682.this.blinkVisible = !Audio548682.this.blinkVisible;
            }
         }
      });
      // Reads the service position each second. A position of -1 means none is available, and the
      // label then shows "0:00".
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audio548682.this.audioService != null) {
               if (Audio548682.this.seekBar != null) {
                  int position = Audio548682.this.audioService.getPosition();
                  // TimeFormatter turns the millisecond position into the label text; the seek bar
                  // maximum is the duration that updatePlayerUi set.
                  if (position != -1) {
                     Audio548682.this.seekBar.setProgress(position);
                     Audio548682.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio548682.this.seekBar.setProgress(position);
                     Audio548682.this.setCurrentTimeText("0:00");
                  }

                  // The ticker reposts itself only while playing. A later Playing broadcast
                  // restarts it through updatePlayerUi.
                  if (Audio548682.this.audioService.isPlaying()) {
                     Audio548682.this.seekBar.postDelayed(Audio548682.this.progressUpdater, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds the "listening to" text. The title is followed by any non-empty artist, album and year
    * in parentheses, separated by ", ". Example: title "Song", artist "A", no album, year "2001"
    * gives "Song (A, 2001)".
    */
   private String getNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Parentheses are added only when at least one detail exists, so a bare title stays as
            // is.
            if (hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if (hasArtist) {
                  String withArtist = details + artist;
                  details = hasAlbum ? withArtist + ", " + album : withArtist;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasAlbum) {
                  // Year alone gives "Song (2001)". Album with year gives "Song (Alb, 2001)".
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // Linked items get their uri appended after a space. When the title is empty, the
            // branch below uses the uri alone, and a null item gives an empty argument.
            text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      // The result is always passed through the listening_to format string, even when the argument
      // is empty.
      return this.getString(R.string.listening_to, text);
   }

   /**
    * Records the request as pending and checks storage write permission. When it is granted, the
    * sound is set at once and the pending state is cleared. Otherwise a rationale dialog or a
    * system prompt is shown, and onRequestPermissionsResult finishes the request.
    */
   private void requestSetSound(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      // Any result other than PERMISSION_GRANTED means the permission is missing.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // The rationale is needed after an earlier denial. Only its positive button goes on to
         // the system prompt, and every other exit drops the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio548682.this.pendingRequestCode = -1;
                     Audio548682.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The permission request code is the sound request code itself (1 to 3).
                     // onRequestPermissionsResult relies on it to pick the sound type, and the
                     // track index travels in pendingTrackIndex.
                     ActivityCompat.requestPermissions(Audio548682.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio548682.this.pendingRequestCode);
                     return;
                  default:
                     Audio548682.this.pendingRequestCode = -1;
                     Audio548682.this.pendingTrackIndex = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio548682.this.pendingRequestCode = -1;
                  Audio548682.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // No rationale is needed, so the system prompt is shown directly. The request code is
         // again the sound code 1 to 3.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // request codes 1..3 map to ringtone, notification and alarm sound types
      switch (requestCode) {
      case 1:
         this.setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setSound(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      // Reached only on the granted path, so the pending request is cleared after being acted on.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
    * the maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED
    * leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.miritix.titi.Audio548682.PlaylistManager.action.LOAD", null, this, Audio548682_PlaylistManager.class);
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548682_playlist.json");
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the track info fields for a stream. With real metadata, the title gains the current
    * song and the stream section lists status, current and unique listeners, peak, max and bitrate
    * on five lines. Artist, album and year are blanked so their sections hide.
    */
   private static void fillTrackInfo(Audio548682 audio, AudioItem item, StreamMetadata metadata) {
      String shoutcastText;
      // StreamMetadata.empty() is compared by identity, as a marker for no stream details.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         // Example: item title "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
         // An empty song title keeps just "Radio".
         audio.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(audio.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(audio.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
               .append(audio.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
               .append(audio.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
               .append(audio.getString(R.string.metadata_bitrate, metadata.bitrate))
               .toString();
      } else {
         audio.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      // An empty shoutcast text hides the stream section in onPrepareDialog.
      audio.trackInfoShoutcast = shoutcastText;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoDescription = item.description;
   }

   /**
    * Clears the pending fetch at once, then posts the dialog swap to the activity Handler so it
    * runs after the caller returns. The posted work removes progress dialog 3, fills the fields,
    * resets the scroll and shows dialog 2.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.pendingTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         // Without the handler nothing is shown, although the pending fields were already cleared.
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio548682.this.removeDialog(3);
               Audio548682.fillTrackInfo(Audio548682.this, item, metadata);
               Audio548682.this.trackInfoScrollY = 0;
               Audio548682.this.showingTrackInfo = true;
               Audio548682.this.showDialog(2);
            }
         });
      }
   }

   /**
    * SEQUENTIAL redraws the shuffle icon in the secondary color. SHUFFLE keeps the current
    * drawable and tints it in the primary color, so the active state reads as highlighted.
    */
   private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
      ImageButton button = this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (order) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.secondaryColor;
            break;
         case SHUFFLE:
            color = this.primaryColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a playback order to the local playlist and to the service's playlist, redraws the
    * icon, stores the order under "PLAYLIST_MODE" and shows an optional toast. Menu callers pass
    * null to skip the toast.
    */
   private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
      if (this.playlist != null) {
         this.playlist.playbackOrder = order;
         // Choosing SHUFFLE reshuffles the local playlist each time, not only on the first switch.
         if (order == Playlist.PlaybackOrder.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.playbackOrder = order;
         // The service copy is reshuffled only when there is no local playlist, or when it does
         // not have the same tracks as the local one.
         if (order == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(order);
      SharedPreferences preferences = this.getPlayerPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // commit() writes synchronously, so getShuffleMode reads the new value at once.
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
         }
      }

      // An empty or null message means no toast.
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
    * and ALL_TRACKS the plain icon, both in the primary color. Other values fall back to the
    * secondary color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = this.findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.secondaryColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.primaryColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // This theme tint is replaced by the SRC_IN primary tint set after the switch.
            view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            color = this.primaryColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Pushes the repeat mode to the service first, then to the local playlist, then redraws the
    * icon and persists it under "REPEAT_MODE" with a synchronous commit.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getPlayerPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one listener and are told apart by the which argument. Dismissal by back
    * or an outside touch goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only while playing on this screen's own
    * playlist, so playback of another playlist leaves the play button here. The buttons are looked
    * up lazily, and a missing one is skipped.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isActivePlaylist();
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only when the cache service is connected, the uri is non-empty and the cached file
    * exists on disk.
    */
   private static boolean isCachedFileAvailable(Audio548682 audio, String uri) {
      return audio.cacheService != null && uri != null && uri.length() > 0 && new File(audio.cacheService.getCachedPath(uri)).exists();
   }

   /**
    * True only for a non-null URL that differs from the last failed stream. A null URL therefore
    * goes straight to the empty stream dialog.
    */
   private boolean isNewBadHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Records the pending request and explains why system settings access is needed. The positive
    * button opens the system write-settings screen for this app's package with request code 50,
    * and onActivityResult resumes from there.
    */
   private void requestWriteSettings(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio548682.this.pendingRequestCode = -1;
               Audio548682.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE: {
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.miritix.titi"));
               // Request code 50 is the one onActivityResult matches to resume the pending sound
               // request.
               Audio548682.this.startActivityForResult(intent, 50);
               return;
            }
            default:
               Audio548682.this.pendingRequestCode = -1;
               Audio548682.this.pendingTrackIndex = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio548682.this.pendingRequestCode = -1;
            Audio548682.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Hands a newly loaded playlist to the service while keeping the service's current track. It
    * does nothing without a service or a playlist. A null service playlist is simply replaced.
    */
   private static void syncServicePlaylist(Audio548682 audio, Playlist playlist) {
      if (audio.audioService != null && playlist != null) {
         Playlist servicePlaylist = audio.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service playlist neither matches the activity playlist nor isSameAs the new
            // one, the method returns before setPlaylist, and the service keeps playing its own
            // list.
            if (!servicePlaylist.matches(audio.playlist)) {
               if (!servicePlaylist.isSameAs(playlist)) {
                  return;
               }

               // carry the service's current track over to the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is reused only while it still points at the service's current
               // item. Otherwise the current item is looked up in the new list by item and then by
               // uri. Example: current item at index 6 of the new list gives 6, and a missing item
               // gives -1.
               if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                  AudioItem current = audio.audioService.getCurrentItem();
                  if (current != null) {
                     index = playlist.indexOf(current);
                     if (index == -1) {
                        index = playlist.indexOf(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index outside the new playlist is ignored, and the playlist keeps its own
               // current index.
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            // The playback state is copied even when the index is not, so the list shows the
            // service's play or pause state.
            playlist.playbackState = audio.audioService.getPlaybackState();
         }

         // Start position 0 goes with the new playlist; auto start is not changed here.
         audio.audioService.setPlaylist(playlist);
         audio.audioService.startPosition = 0;
      }
   }

   /**
    * One Toast is reused, so a quick series of messages replaces the text instead of queuing
    * several toasts.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Sets primaryColor and secondaryColor and tints the controls. -1 means use the toolbar theme's
    * primary text color, and if the theme has no toolbar style the previous primaryColor stays.
    * Called from onCreate with -1 and again when the toolbar swatch is ready.
    */
   private void applyControlColors(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      // The secondary color starts equal to the primary and is derived from it through the toolbar
      // theme when one exists.
      this.secondaryColor = this.primaryColor;
      int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }

      TextView currentTime = this.findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.primaryColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         // Shuffle and repeat get the secondary tint here; updateShuffleIndicator and
         // updateRepeatIndicator retint them by mode later.
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = this.findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.primaryColor);
      }
   }

   /**
    * Validates, then asks SetRingtoneService to install the track. The checks are mounted storage,
    * a playlist, a valid index, a track that is not a live stream, and a phone radio for
    * ringtones. Each failure shows a long toast naming the sound type where relevant.
    */
   private void setSound(int trackIndex, int soundType) {
      // Read-only or absent storage fails here.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            // An out-of-range index gives a null item and the "could not get selected item" toast.
            if (this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if (item != null) {
               // Live streams cannot become a sound.
               if (item.source.isStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // The ringtone is refused on devices without a phone radio.
               if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The service receives the item, the playlist folder and the RingtoneManager type,
               // and it reports back with RINGTONE_SET or ERROR broadcasts.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.miritix.titi.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.miritix.titi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.miritix.titi.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Marks the index current on the local playlist, then hands the playlist to the service and
    * sends its play action with the track index. Nothing is sent when the adapter has no row at
    * that index or the service is not yet known.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         // The local index moves even when the play request below is skipped.
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoStart(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.miritix.titi.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the cached title view makes the next setTrackTitle look it up again.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBindRequested = true;
            // When not yet bound, onServiceConnected refreshes the UI instead of this method.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlayerUi();
      }
   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name. Any other type throws, and every caller in
    * this class passes one of the three types.
    */
   private String getSoundTypeName(int soundType) {
      int resId;
      switch (soundType) {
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
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return this.getString(resId);
   }

   /**
    * Keeps the text in statusText as well as on screen. updatePlayerUi and the receivers compare
    * statusText against no_track, and it is saved across recreation.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Starts the playlist manager expanding the track resources into a full playlist. It first
    * registers an empty playlist carrying the key, owner and the saved shuffle and repeat modes as
    * the manager's current playlist, then passes the resource array ids.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.miritix.titi.Audio548682.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548682_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio548682/playlist_991138_861315_548682";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.playbackOrder = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerName = this.getClass().getName();
      // The manager fills this registered playlist, and PlaylistManagerReceiver reads it back
      // after PLAYLIST_EXPANDED.
      Audio548682_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548682_track_files);
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548682_track_titles);
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548682_track_descriptions);
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548682_track_types);
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548682_playlist.json");
      // With save-after-expanding set, the expanded result is also written to the JSON file for
      // later loads.
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      this.showRefreshAction();
   }

   /**
    * Binds the current playlist to the list. The adapter is created on first use and afterwards
    * only given the new playlist. The list then scrolls to the saved "listIndex", and any pending
    * auto-play is handled.
    */
   private void refreshPlaylistAdapter() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548682));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // "listIndex" is written by savePlaylistState; 0 is the default for a first run.
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      // A pending auto-play starts only if the service is stopped, or is paused on a different
      // playlist. In any other state the request is dropped. Either way it is consumed here.
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if (!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * This shared file holds shuffle and repeat. The list position and player state go to
    * getPreferences(Context.MODE_PRIVATE), a file private to this activity class.
    */
   private SharedPreferences getPlayerPrefs() {
      return this.getSharedPreferences("com.miritix.titi.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the saved repeat mode, defaulting to OFF. With preferences present, valueOf either
    * returns a mode or throws on an unknown name. The playlist, service and OFF fallbacks
    * therefore apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getPlayerPrefs();
      Playlist.RepeatMode mode;
      if (preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if (mode == null) {
         if (this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if (this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the playback order, defaulting to SEQUENTIAL, with the same
    * fallback order.
    */
   private Playlist.PlaybackOrder getShuffleMode() {
      SharedPreferences preferences = this.getPlayerPrefs();
      Playlist.PlaybackOrder order;
      if (preferences != null) {
         order = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
      } else {
         order = null;
      }

      if (order == null) {
         if (this.playlist != null) {
            return this.playlist.playbackOrder;
         }

         if (this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         order = Playlist.PlaybackOrder.SEQUENTIAL;
      }

      return order;
   }

   /**
    * savePlaylistState saves NO_POSITION from findFirstCompletelyVisibleItemPosition, meaning no
    * row is fully visible, as 0. playerState and currentTrack are written only when a playlist exists.
    */
   private void savePlaylistState() {
      if (this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service is playing this screen's playlist; play, pause, seek and the service
    * broadcasts are acted on only then.
    */
   private boolean isActivePlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before API level 23 no runtime grant is needed, so the check always passes there.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing TelephonyManager counts as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * onCreateOptionsMenu reads refreshProgressPending and calls this again once refreshMenuItem
    * exists.
    */
   private void showRefreshAction() {
      boolean pending;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      } else {
         // the menu is not created yet; start the progress once it is
         pending = true;
      }

      this.refreshProgressPending = pending;
   }

   /**
    * Looks up the seek bar if needed, sets progress 0 and the time label "0:00"; used for the
    * Stopped state.
    */
   private static void resetSeekBar(Audio548682 audio) {
      if (audio.seekBar == null) {
         audio.seekBar = audio.findViewById(R.id.seekbar);
      }

      if (audio.seekBar != null) {
         audio.seekBar.setProgress(0);
      }

      audio.setCurrentTimeText("0:00");
   }

   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.refreshProgressPending = false;
   }

   /**
    * Rebuilds the control bar from the service. The seek bar is looked up afresh on each call
    * because onStop clears it. When the service plays this playlist, the bar gets the duration,
    * position, title and a seek listener. Otherwise every field is reset to "no track". With no
    * seek bar in the layout nothing changes.
    */
   private void updatePlayerUi() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isActivePlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service title is applied only when no title is shown yet or the shown one is
               // no_track, so now-playing text from a broadcast is not overwritten.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getCurrentTitle());
               }

               int position = this.audioService.getPosition();
               String positionText;
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTimeText(positionText);
               int duration = this.audioService.getDuration();
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (this.audioService.isPlaying()) {
                  // Starts the one-second ticker. A repeat call while playing adds another post of
                  // the same runnable.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is installed on each call and replaces the earlier one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // fromUser filters out the ticker's own setProgress calls. Seeking happens only
                  // on the active playlist, but the label follows the thumb in every case.
                  if (fromUser && Audio548682.this.audioService != null) {
                     if (Audio548682.this.isActivePlaylist()) {
                        Audio548682.this.audioService.seekTo(progress);
                     }

                     Audio548682.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         // Inactive branch: the seek bar is disabled, both labels read "0:00", the blink stops and
         // the list is redrawn so no row shows as playing.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Registers this playlist with the manager as its current one and asks it to write the JSON
    * file. PLAYLIST_SAVED is received but causes no UI change.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.miritix.titi.Audio548682.PlaylistManager.action.SAVE", null, this, Audio548682_PlaylistManager.class);
      intent.putExtra("com.miritix.titi.PlaylistManager.extra.FILENAME", "Audio548682_playlist.json");
      Audio548682_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private static void startBlink(Audio548682 audio) {
      if (audio.blinkTimer != null) {
         audio.blinkTimer.start();
      }
   }

   /**
    * The label is made visible after stopping so a blink cannot leave it hidden. Before the label
    * has been looked up, the timer is left running.
    */
   private void stopBlink() {
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Redraws both indicators from the saved modes.
    */
   private static void updateModeIndicators(Audio548682 audio) {
      audio.updateShuffleIndicator(audio.getShuffleMode());
      audio.updateRepeatIndicator(audio.getRepeatMode());
   }

   /**
    * Negative positions are ignored; any other position goes to playTrack.
    */
   @Override
   public final void onTrackSelected(int position) {
      if (position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Builds a row's context menu. The item id carries the row position and the group id picks the
    * action, and onContextItemSelected decodes both. Track info appears only for a real item, and
    * the ringtone entry only on devices with telephony.
    */
   @Override
   public final void onTrackContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio548682_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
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
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 returns from the write-settings screen. When access was granted and a request is
    * pending, requestSetSound runs again and may now ask for storage permission. A refusal drops
    * the pending request.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestSetSound(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Routes the control bar buttons. Play, pause and stop need a known service. Previous and next
    * go to the service only on the active playlist. Shuffle toggles, and repeat cycles OFF,
    * ONE_TRACK, ALL_TRACKS, OFF.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Without a local playlist, play starts at index 0.
               intent.putExtra("com.miritix.titi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
               return;
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else {
            if (id == R.id.prev) {
               if (this.isActivePlaylist()) {
                  this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                  return;
               }

               // When this playlist is not playing, previous and next only move the local current
               // index and redraw the list.
               if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if (id == R.id.next) {
               if (this.isActivePlaylist()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if (this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if (id == R.id.indicator_shuffle) {
               if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  return;
               }

               this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               return;
            }

            if (id == R.id.indicator_repeat) {
               switch (this.getRepeatMode()) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  return;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   /**
    * Decodes rows from onTrackContextMenu: the item id is the row position and the group id is the
    * action. Groups 1 to 3 set a sound through the settings and storage steps, 4 shares, and 6
    * fetches track info. Adapter groups download, cancel, play, pause, stop, restart or delete a
    * track.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent shareIntent = null;
            boolean changed = false;
            // The menu item id carries the row position set in onTrackContextMenu, and the
            // group id selects the action. Groups 1 to 3 set a sound, 4 shares, 6 opens track
            // info, and 11 to 19 act on the cache or on playback.
            groups:
            switch (groupId) {
            case 1:
               if (this.ringtoneEnabled) {
                  // Writing system settings is checked first. Only then does requestSetSound check
                  // storage, and a missing grant goes through requestWriteSettings and resumes in
                  // onActivityResult.
                  if (this.canWriteSettings()) {
                     this.requestSetSound(1, itemId);
                     return true;
                  }

                  this.requestWriteSettings(1, itemId);
                  return true;
               }
               break;
            case 2:
               if (this.notificationSoundEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestSetSound(2, itemId);
                     return true;
                  }

                  this.requestWriteSettings(2, itemId);
                  return true;
               }
               break;
            case 3:
               if (this.alarmSoundEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestSetSound(3, itemId);
                     return true;
                  }

                  this.requestWriteSettings(3, itemId);
                  return true;
               }
               break;
            case 4:
               if (this.shareEnabled) {
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        String text = this.getNowPlayingText(track);
                        // Share text comes from getNowPlayingText. When it is empty, the fallback
                        // label fills the listening_to string.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.fallbackLabelId)) : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     this.startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            default: {
               switch (groupId) {
               // Download then play: builds a PendingIntent that plays this track on this playlist
               // once the download finishes. It also carries a second PendingIntent that loads the
               // playlist file, and each gets its own request code from RequestCodeGenerator.
               case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null && track.isCacheable() && !track.source.isStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.miritix.titi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.titi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                           playIntent.putExtra("com.miritix.titi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.miritix.titi.extra.PLAYLIST_MANAGER_PREFIX", Audio548682_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.miritix.titi.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio548682_PlaylistManager.createLoadIntent(this, "Audio548682_playlist.json");
                        playIntent.putExtra("com.miritix.titi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                           // With the cache service bound, the download starts directly. Otherwise
                           // a DOWNLOAD intent with AUTOPLAY true carries the play intent to the
                           // service. Both paths break out of the inner switch to the shared
                           // return true.
                           if (this.cacheService != null) {
                              this.cacheService.startDownload(track.uri, false, true, playPendingIntent);
                              break;
                           }

                           Intent downloadIntent = new Intent("com.miritix.titi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.miritix.titi.extra.FROM_URI", track.uri);
                           downloadIntent.putExtra("com.miritix.titi.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.miritix.titi.extra.AUTOPLAY_INTENT", playPendingIntent);
                           this.startService(downloadIntent);
                           break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break groups;
               // Queues a download without autoplay, directly or through a DOWNLOAD intent when
               // the cache service is not bound. Streams and uncacheable tracks are skipped.
               case PlaylistAdapter.GROUP_DOWNLOAD:
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null && track.isCacheable() && !track.source.isStream()) {
                        if (this.cacheService != null) {
                           this.cacheService.enqueueDownload(track.uri);
                           return true;
                        }

                        Intent downloadIntent = new Intent("com.miritix.titi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.miritix.titi.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.miritix.titi.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                     }
                  }
                  break groups;
               // Cancelling needs the bound cache service; without it the selection falls through
               // and is still reported as handled.
               case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                  if (this.playlist != null && this.cacheService != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                        return true;
                     }
                  }
                  break groups;
               // Both play group values start the row's track through playTrack.
               case PlaylistAdapter.GROUP_PLAY:
               case 15:
                  this.playTrack(itemId);
                  break;
               // Pause and stop act only when the row is the current track of the playlist the
               // service is playing; any other row is ignored.
               case PlaylistAdapter.GROUP_PAUSE:
                  if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoStart(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break groups;
               case PlaylistAdapter.GROUP_STOP:
                  if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoStart(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break groups;
               // For the active current track, play from start seeks to 0 and clears the saved
               // progress. For any other row it only clears the saved progress, which needs the
               // cache service. The list is redrawn when something changed.
               case PlaylistAdapter.GROUP_PLAY_FROM_START:
                  if (this.audioService != null && this.playlist != null) {
                     if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                           this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        }

                        changed = true;
                     } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                     }

                     if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break groups;
               // Deletes the cached copy, directly or through a DELETE intent when the cache
               // service is not bound.
               case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        if (this.cacheService != null) {
                           this.cacheService.deleteCachedFile(track.uri);
                           return true;
                        }

                        Intent deleteIntent = new Intent("com.miritix.titi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.miritix.titi.extra.FROM_URI", track.uri);
                        this.startService(deleteIntent);
                        return true;
                     }
                  }
                  break groups;
               default:
                  return super.onContextItemSelected(item);
               }

               // Reached only after a play or a download-and-play request; the event name and
               // title are computed here.
               getEventName();
               this.getActivityTitleForAnalytics();
               return true;
            }
            }
         } else if (this.playlist != null) {
            // Group 6: remembers the track and shows progress dialog 3, whose onPrepareDialog
            // starts the info fetch.
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
               this.pendingItem = track;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Wires the controls and list, restores dialog and menu state from the bundle, and reads the
    * auto-play index on a fresh start. It then either builds the playlist from resources or asks
    * the manager to load it. Services are bound later, in onStart.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio548682_activity_title);
      // The control bar is inflated from a stub; if inflation returns nothing, the stub is hidden.
      ViewStub stub = this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated root keep the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The default label id is read once, the first time the activity is created.
      if (this.fallbackLabelId == -1) {
         this.fallbackLabelId = AppLabel.getDefaultId(this);
      }

      boolean restoringTrackInfo;
      // A saved pendingItem means an info fetch was interrupted, so restoringTrackInfo becomes
      // true and the playlist load below uses maximum age 0.
      if (bundle != null) {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.pendingItem = bundle.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // The spinner flag, the refresh flag and the expandable flag are restored here so the
         // menu is rebuilt as before.
         this.refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // Read on a fresh start only, so a recreated screen does not play the track again.
      if (intent != null && bundle == null) {
         // -1 when the launch intent has no "AutoPlayTrack" extra.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      this.autoPlayPending = false;
      // While the manager is idle, an expandable playlist is loaded from its saved file, and a
      // fixed one is built right away from the resource arrays and shown.
      if (!Audio548682_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548682_track_types, R.array.Audio548682_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            // One day, or max age 0 while track info is shown or being fetched across recreation.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // The fixed playlist uses the same key, owner and saved modes as the expanded one, but
            // takes its tracks straight from the four resource arrays.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio548682/playlist_991138_861315_548682";
            Playlist.PlaylistExpander resourceExpander = expander.setResources(this, R.array.Audio548682_track_files,
                  R.array.Audio548682_track_titles,
                  R.array.Audio548682_track_descriptions,
                  R.array.Audio548682_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.playbackOrder = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.ownerName = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // The manager is still busy from an earlier instance, and its result will arrive by
         // broadcast after onStart registers the receiver. Only a fresh start computes the
         // expandable flag, because a recreated one already restored it.
         if (bundle == null) {
            this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548682_track_types, R.array.Audio548682_track_files);
         }

         // An expansion in progress keeps the refresh spinner showing.
         if (Audio548682_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // The volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }

      // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies a color.
      this.applyControlColors(-1);
   }

   /**
    * Managed dialogs: id 2 is the track info view and id 3 is the indeterminate "getting track
    * info" progress dialog. Their content is filled or started in onPrepareDialog on every
    * showDialog call.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
      case 2:
         // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
         // can reach its fields and scroll position.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio548682.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio548682.this.showingTrackInfo = false;
            }
         }).create();
      case 3: {
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancelling stops the running fetch and discards the dialog, so the next request
               // builds a fresh one. With no task running, the cancel leaves the pending fields as
               // they are.
               if (Audio548682.this.pendingTask != null) {
                  Audio548682.this.pendingTask.cancel(true);
                  Audio548682.this.pendingTask = null;
                  Audio548682.this.pendingItem = null;
                  Audio548682.this.removeDialog(3);
               }
            }
         });
         return dialog;
      }
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Promotes share to an always-visible action when sharing is enabled, or removes it otherwise.
    * The refresh item is kept and remembered only while needRefresh is set, and a spinner
    * requested before the menu existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshProgressPending) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any info fetch and drops the service reference. Unbinding already happened in onStop.
    */
   @Override
   protected void onDestroy() {
      if (this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the options menu. Refresh saves the list position and then re-expands. The repeat
    * entries need a playlist. Share builds text from the service's current track or else the
    * playlist's current item. Stop goes to the service. Items left unhandled go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
      // This entry always reports that no current track is available.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share: {
         String text = "";
         // The service's title counts only when it is not the no_track text. A linked current item
         // adds its uri after a space.
         if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            String title = this.audioService.getCurrentTitle();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, title);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if (current != null && current.hasLink()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            // Without a service track, the playlist's current item is formatted like a
            // context-menu share.
            text = this.getNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.fallbackLabelId)) : text;
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(intent);
         handled = true;
         break;
      }
      // Both shuffle entries change the mode but leave handled false, so the superclass also
      // receives the item.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Saves the list position, player state and current track each time the screen leaves the
    * foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * Dialog 2 fills each section from the trackInfo fields, hiding the heading, divider and text
    * of empty ones, and restores the scroll position. Dialog 3 starts the fetch for pendingItem
    * that matches the track's source.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // When track info is not meant to be showing, the dialog keeps its previous contents.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is restored only when a description is shown. The early return
                  // skips nothing after it, because the description is the last section.
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // restore the scroll position once the layout is done
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio548682.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if (id == 3) {
         // The fetch depends on the source. Streams use ShoutcastInfoTask unless the URL equals
         // lastBadHtml, in which case the dialog shows without stream details. Assets use
         // AssetTrackInfoTask on a file descriptor, and anything else uses RemoteTrackInfoTask.
         // Streams and unreadable assets end in showTrackInfo, file tags in TrackTagsCallback.
         final AudioItem track = this.pendingItem;
         // With a pending track, one fetch task is started and stored in pendingTask so cancel and
         // onDestroy can stop it.
         if (track != null) {
            if (track.source.isStream()) {
               if (this.isNewBadHtml(track.uri)) {
                  this.pendingItem = track;
                  ShoutcastInfoTask task = new ShoutcastInfoTask(new StreamInfoCallback(this, track));
                  this.pendingTask = task;
                  task.execute(new String[]{track.uri});
                  return;
               }

               // A known failed stream URL shows the dialog at once with no stream section.
               this.showTrackInfo(track, StreamMetadata.empty());
               return;
            }

            this.pendingItem = track;
            // File tags for assets and remote files go through TrackTagsCallback, which fills
            // artist, album and year.
            TrackMetadataListener listener = new TrackTagsCallback(this, track);
            if (track.isAsset()) {
               AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
               this.pendingTask = task;
               try {
                  String fileName = track.uri;
                  String folder = this.playlist.folder;
                  // The asset path joins the playlist folder and file name. Example: folder
                  // "music" and file "a.mp3" give "music/a.mp3", and an empty folder gives
                  // "a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.pendingTask = null;
                  this.pendingItem = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                           Audio548682.this.showTrackInfo(track, StreamMetadata.empty());
                        }
                     });
                  }

                  return;
               }
            }

            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            this.pendingTask = task;
            task.execute(new String[]{track.uri});
            return;
         }

         // No pending track, for example after recreation cleared it: the progress dialog is
         // removed instead of waiting forever.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public void run() {
                  Audio548682.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (mode) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes a storage permission request from requestSetSound. The code 1 to 3 picks the sound
    * type and pendingTrackIndex the track. Every code, granted or not, clears the pending request
    * afterwards.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         // An empty result array counts as denied. Codes 1 to 3 map to the ringtone, notification
         // and alarm types, as in requestSetSound.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * On return to a stopped screen, an expandable playlist is refreshed. EXPANDED status re-runs
    * the expansion, and SAVED reloads the file with a one-day age. Other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistLoadStatus status = Audio548682_PlaylistManager.getStatus(this);
         if (status == PlaylistLoadStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if (status == PlaylistLoadStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that the instance is being retained for a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the pending fetch track, the failed stream URL, the dialog flags and contents, the menu
    * flags and the shown title. The scroll offset is read and saved only while the info dialog is
    * showing, and onCreate defaults a missing offset to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (this.pendingItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
      bundle.putBoolean("NeedRefreshAction", this.needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service with a START action and the cache service, and registers the service,
    * ringtone and playlist-manager receivers on the local broadcast manager. It then redraws the
    * controls. onStop undoes each step, so every start begins unbound and unregistered.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerMode(this);
      // serviceBindRequested stops a second bind while the first connection is still pending.
      if (!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.miritix.titi.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.miritix.titi.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheServiceBound) {
         // The flag takes bindService's result, so a failed bind leaves it false and the next
         // onStart tries again.
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // A receiver is created only when absent; onStop nulls each one after unregistering it.
      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.miritix.titi.broadcast.STATE_CHANGED");
         filter.addAction("com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.miritix.titi.broadcast.POSITION_CHANGED");
         filter.addAction("com.miritix.titi.broadcast.TRACK_CHANGED");
         filter.addAction("com.miritix.titi.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.miritix.titi.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.miritix.titi.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.miritix.titi.Audio548682.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updatePlayerUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sync and releases both services and all three receivers. It also drops cached views and
    * the refresh spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio548682_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.syncTask != null) {
         this.syncTask.cancel(true);
         this.syncTask = null;
      }

      // A binding is released whether or not its connection has arrived. Both flags are cleared so
      // onStart binds again.
      if (this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if (this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // These views are looked up again on the next use, and updatePlayerUi re-finds the seek bar
      // itself.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * A swatch color other than -1 repaints the control bar background, and the swatch's text color
    * then retints the controls.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout layout = this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyControlColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
    * started; its body changes no state.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.miritix.titi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.miritix.titi.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
    * with the saved modes and hand it to the service. NOT_LOADED starts an expansion. An ERROR
    * with ERROR_EXPANDING status hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean updateService = true;
         if (loaded) {
            // The service is not given the new playlist when there is no service, or when it is
            // already holding a different playlist, so another playlist's playback is left alone.
            if (Audio548682.this.audioService == null
                  || Audio548682.this.audioService.getPlaylist() != null && !Audio548682.this.audioService.getPlaylist().isSameAs(Audio548682.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio548682.this.getRepeatMode();
            Playlist.PlaybackOrder playbackOrder = Audio548682.this.getShuffleMode();
            // The loaded playlist replaces the local one only when the manager actually has one.
            Playlist loadedPlaylist = Audio548682_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Audio548682.this.playlist = loadedPlaylist;
               Audio548682.this.playlist.repeatMode = repeatMode;
               Audio548682.this.playlist.playbackOrder = playbackOrder;
               // syncServicePlaylist runs before the adapter refresh so the service's current
               // index and state are carried into the list's first draw.
               Audio548682.syncServicePlaylist(Audio548682.this, Audio548682.this.playlist);
               Audio548682.this.refreshPlaylistAdapter();
               Audio548682.updateModeIndicators(Audio548682.this);
               // A freshly loaded playlist is saved again right away.
               Audio548682.this.savePlaylist();
               if (updateService) {
                  Audio548682.this.audioService.setPlaylist(Audio548682.this.playlist);
                  Audio548682.this.audioService.startPosition = 0;
               }

               // After a load, the controls are redrawn and a paused service on this playlist
               // starts the blink, as on service connection.
               Audio548682.this.updatePlayerUi();
               if (Audio548682.this.audioService != null && Audio548682.this.isActivePlaylist()
                     && Audio548682.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Audio548682.startBlink(Audio548682.this);
               }
            }

            return;
         }

         if ("com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio548682.this.expandPlaylist();
            return;
         }

         // Same install as for LOADED but without a save, because the manager was asked to save
         // after expanding. The spinner is hidden even when no playlist came back.
         if ("com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio548682.this.audioService == null
                  || Audio548682.this.audioService.getPlaylist() != null && !Audio548682.this.audioService.getPlaylist().isSameAs(Audio548682.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio548682.this.getRepeatMode();
            Playlist.PlaybackOrder playbackOrder = Audio548682.this.getShuffleMode();
            Playlist expandedPlaylist = Audio548682_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               Audio548682.this.playlist = expandedPlaylist;
               Audio548682.this.playlist.repeatMode = repeatMode;
               Audio548682.this.playlist.playbackOrder = playbackOrder;
               Audio548682.syncServicePlaylist(Audio548682.this, Audio548682.this.playlist);
               Audio548682.this.refreshPlaylistAdapter();
               Audio548682.updateModeIndicators(Audio548682.this);
               if (updateService) {
                  Audio548682.this.audioService.setPlaylist(Audio548682.this.playlist);
                  Audio548682.this.audioService.startPosition = 0;
               }
            }

            Audio548682.this.hideRefreshAction();
            return;
         }

         // Only ERROR broadcasts carry a status to read. ERROR_SAVING and ERROR_LOADING change
         // nothing, and ERROR_EXPANDING ends the spinner.
         if (!"com.miritix.titi.Audio548682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.miritix.titi.Audio548682.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.miritix.titi.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               switch (PlaylistLoadStatus.valueOf(statusName)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio548682.this.hideRefreshAction();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors playback broadcasts into the controls. Every broadcast is ignored unless the service
    * is playing this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio548682.this.isActivePlaylist()) {
            return;
         }

         if ("com.miritix.titi.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.miritix.titi.extra.STATE");
            // The state extra is the name of an AudioService.PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing:
               if (Audio548682.this.audioService != null) {
                  Audio548682.this.setTrackTitle(Audio548682.this.audioService.getCurrentTitle());
               }

               Audio548682.this.updatePlayPauseButtons(true);
               Audio548682.this.stopBlink();
               if (Audio548682.this.seekBar != null) {
                  Audio548682.this.seekBar.setProgress(0);
               }

               Audio548682.this.setCurrentTimeText("0:00");
               break;
            // Stopped resets the seek bar and buttons and blanks the title, unless the title
            // already reads no_track.
            case Stopped:
               Audio548682.resetSeekBar(Audio548682.this);
               Audio548682.this.updatePlayPauseButtons(false);
               Audio548682.this.stopBlink();
               if (Audio548682.this.statusText != null
                     && !Audio548682.this.statusText.equals(Audio548682.this.getString(R.string.no_track))) {
                  Audio548682.this.setTrackTitle("");
               }
               break;
            // Playing redraws the whole control bar, which also restarts the one-second ticker.
            case Playing:
               Audio548682.this.updatePlayerUi();
               Audio548682.this.updatePlayPauseButtons(true);
               Audio548682.this.stopBlink();
               break;
            // Paused keeps the position and blinks the time label.
            case Paused:
               Audio548682.this.updatePlayPauseButtons(false);
               Audio548682.startBlink(Audio548682.this);
               break;
            default:
               break;
            }

            // Every state change redraws the list so the row markers follow the state.
            RecyclerView.Adapter adapter = Audio548682.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if ("com.miritix.titi.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio548682.this.seekBar != null) {
               int position = intent.getIntExtra("com.miritix.titi.extra.SEEK_POSITION", 0);
               Audio548682.this.seekBar.setProgress(position);
               Audio548682.this.setCurrentTimeText(TimeFormatter.format(position));
            }

            return;
         }

         // An empty now-playing text becomes no_track. A non-empty one is blanked while the
         // service is stopped and a real title is shown, which matches the Stopped handling above.
         if ("com.miritix.titi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.miritix.titi.extra.NOW_PLAYING_TEXT");
            if (nowPlaying != null && nowPlaying.length() != 0) {
               if (Audio548682.this.audioService != null && Audio548682.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && Audio548682.this.statusText != null
                     && !Audio548682.this.statusText.equals(Audio548682.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio548682.this.getString(R.string.no_track);
            }

            Audio548682.this.setTrackTitle(nowPlaying);
            return;
         }

         // ERROR shows its message in the title line; TRACK_CHANGED changes nothing here.
         if (!"com.miritix.titi.broadcast.TRACK_CHANGED".equals(action)
               && "com.miritix.titi.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.miritix.titi.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               Audio548682.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives stream info for one track and shows the dialog. It holds the activity and the track,
    * and it records the URL of qualifying failures.
    */
   static final class StreamInfoCallback implements TrackInfoTask.Listener {

      final AudioItem item;
      final Audio548682 audio;

      StreamInfoCallback(Audio548682 host, AudioItem item) {
         this.audio = host;
         this.item = item;
      }

      @Override
      public final void onTrackInfoLoaded(StreamMetadata trackInfo) {
         audio.showTrackInfo(item, trackInfo);
      }

      /**
       * On errors the progress dialog is neither dismissed nor replaced here.
       */
      @Override
      public final void onError(String uri, int responseCode) {
         // Only response codes -3 and -1 keep the failing URI in lastBadHtml. Any other error is
         // dropped here.
         if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = uri;
         }
      }
   }

   /**
    * Receives file tags for one track. It removes the progress dialog, clears the pending fetch,
    * fills the info fields and shows dialog 2. A null result shows title and description only.
    */
   static final class TrackTagsCallback implements TrackMetadataListener {

      final AudioItem item;
      final Audio548682 audio;

      TrackTagsCallback(Audio548682 host, AudioItem item) {
         this.audio = host;
         this.item = item;
      }

      @Override
      public final void onTrackMetadata(TrackMetadata trackInfo) {
         // 3: connecting dialog
         audio.removeDialog(3);
         audio.pendingTask = null;
         audio.pendingItem = null;
         audio.trackInfoTitle = item.title;
         if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
         } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
         }
         audio.trackInfoShoutcast = "";
         audio.trackInfoDescription = item.description;
         audio.showingTrackInfo = true;
         // The scroll position is reset after the fields are set and before the dialog is shown.
         audio.trackInfoScrollY = 0;
         // 2: track info dialog
         audio.showDialog(2);
      }
   }

   /**
    * Reconciles the cache service's entries with the current playlist, the files on disk and the
    * audio service's playback. It runs in the background once per cache-service connection, and
    * its Boolean result tells onPostExecute whether the list must be redrawn.
    */
   final class SyncCacheTask extends AsyncTask {
      Audio548682 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // A null playlist or cache service returns false, so no redraw happens.
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if (playlist != null && this.activity.cacheService != null) {
            // For each tracked URL, a ready entry stays ready only if keepOffline is on and the
            // file exists. A DOWNLOADED entry not yet ready becomes ready under the same condition,
            // and otherwise drops to NONE.
            boolean keepOffline = CacheSettings.isKeepOffline();
            boolean resumeQueued = CacheSettings.isResumeQueued();
            // With the audio service known, the loop also fixes play-related statuses. Without it,
            // only the ready and downloaded rules run.
            if (this.activity.audioService != null) {
               boolean isActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // AudioItem.empty() stands in when this playlist is not the active one, so no track
               // counts as current.
               AudioItem current = isActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // Each pass checks isCancelled, so onStop's cancel stops the loop between tracks.
               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if (track != null) {
                     String url = track.uri;
                     boolean isCurrent = track.isSameAs(current);
                     if (this.activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        // Example: keepOffline off and the entry ready: the ready flag is cleared.
                        // With keepOffline on and the file present, the entry stays as it is.
                        if (cacheItem.ready) {
                           if (!(keepOffline && Audio548682.isCachedFileAvailable(this.activity, cacheItem.uri))) {
                              this.activity.cacheService.setReadyFlag(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if (keepOffline && Audio548682.isCachedFileAvailable(this.activity, cacheItem.uri)) {
                              this.activity.cacheService.setReadyFlag(url, true);
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // With resume enabled, QUEUED entries are queued again, except streams and
                        // tracks that cannot be cached.
                        if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
                           if (track.isCacheable() && !track.source.isStream()) {
                              this.activity.cacheService.enqueueDownload(track.uri);
                           }
                        } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isActive || !isCurrent)) {
                           this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                           changed = true;
                        }
                     }

                     // The active current track gets STREAMING, PLAYING or PAUSED from the
                     // service. A stopped service leaves it as it is.
                     if (isActive && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheStatus newStatus;
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              service = this.activity.cacheService;
                              newStatus = CacheItem.CacheStatus.STREAMING;
                           } else {
                              service = this.activity.cacheService;
                              newStatus = CacheItem.CacheStatus.PLAYING;
                           }
                        } else {
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           service = this.activity.cacheService;
                           newStatus = CacheItem.CacheStatus.PAUSED;
                        }

                        service.setStatus(url, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the ready and downloaded rules apply.
               int count = this.activity.playlist.size();
               changed = false;
               // Service-less pass: ready entries without a kept file lose the ready flag, and
               // DOWNLOADED entries become ready or NONE by the same file check.
               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if (track != null) {
                     String url = track.uri;
                     if (this.activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if (cacheItem.ready) {
                           if (keepOffline && Audio548682.isCachedFileAvailable(this.activity, cacheItem.uri)) {
                              continue;
                           }

                           this.activity.cacheService.setReadyFlag(url, false);
                        } else {
                           if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                              continue;
                           }

                           if (keepOffline && Audio548682.isCachedFileAvailable(this.activity, cacheItem.uri)) {
                              this.activity.cacheService.setReadyFlag(url, true);
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread and redraws the list only when the task was not cancelled, something
       * changed and the list still exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}

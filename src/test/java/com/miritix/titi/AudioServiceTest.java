/*
 * Drives AudioService the way the app does: through intents sent with
 * ServiceController.startCommand, through direct calls, and in the later tests through real
 * screens hosted by AppHost. Every media source is faked to last 10 s and is recorded in opened. A
 * local receiver turns each broadcast into a string such as "STATE_CHANGED Playing" in heard, so
 * tests compare ordered event lists. Time moves only when the main looper is idled, which is how
 * track ends, scheduled errors and bar updates are reached. setUp binds a cache service and builds
 * the playlist from resource arrays before the player is created and bound.
 */
package com.miritix.titi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by the screens' intents; ShadowMediaPlayer plays every source for 10 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every source reports this length, so idling LENGTH + 100 ms always passes the end of a
     * track.
     */
    private static final int LENGTH = 10000;
    private static final String ACTION = "com.miritix.titi.audio.action.";
    private static final String EXTRA = "com.miritix.titi.extra.";
    /**
     * This is the playlist's entry at index 2. NEXT from index 1 reaches it, and the error test
     * makes it fail.
     */
    private static final String REMOTE = "http://localhost:8765/files/Audio548682_remote.mp3";
    private static final String REMOTE_TITLE = "Sunrise and Birdsong, downloadable";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread in delivery order, one string per broadcast.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every source the fake player opened, newest last. Its size shows whether a source was opened
     * again.
     */
    private final List<DataSource> opened = new ArrayList<>();
    private AudioCacheService cache;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                opened.add(source);
                return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            }
        });
        // What a screen's AudioServiceReceiver registers, recording each action with the extra it reads.
        IntentFilter filter = new IntentFilter();
        // These are the broadcast actions the screens listen for. Each is recorded without its
        // shared prefix.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.miritix.titi.broadcast." + action);
        }
        // LocalBroadcastManager drops an intent whose categories the filter lacks. With DEFAULT
        // listed, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = intent.getAction().substring("com.miritix.titi.broadcast.".length());
                Bundle extras = intent.getExtras();
                // Extras are appended in this fixed order when present. For example, a state
                // change carrying "Playing" is recorded as "STATE_CHANGED Playing".
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (extras != null && extras.get(EXTRA + key) != null) {
                        text += " " + extras.get(EXTRA + key);
                    }
                }
                heard.add(text);
            }
        }, filter);

        // The cache service is created and registered before AudioService exists, so
        // AudioService's bind to the cache reaches this instance.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new AudioServiceBinder<>(cache));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio548682/playlist_991138_861315_548682";
        playlist = expander.setResources(app, R.array.Audio548682_track_files, R.array.Audio548682_track_titles,
                R.array.Audio548682_track_descriptions, R.array.Audio548682_track_types).build();
        // The player is created and then bound with a START intent, the way a screen binds it.
        // idle(0) then runs whatever onCreate and onBind posted.
        Intent bind = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        service = controller.get();
        idle(0);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int index) {
        // Every command here uses flags 0 and start id 1. The idle(0) that follows runs the
        // service's posts, so the resulting broadcasts are in heard when send returns.
        controller.withIntent(new Intent(ACTION + action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
        idle(0);
    }

    private static void idle(int millis) {
        // idleFor moves the fake clock forward and runs every task due by then. With 0 it runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the job on a thread other than main and waits for it. idle(0) then delivers whatever
     * the job posted to the main looper.
     */
    private static void onWorkerThread(Runnable job) throws InterruptedException {
        Thread worker = new Thread(job);
        worker.start();
        worker.join();
        idle(0);
    }

    @Test
    public void playPauseSeekNextPreviousStop() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // Playing index 1 announces the track change, then preparing, then the title, then
        // playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Birdsong",
                "STATE_CHANGED Playing"), heard);
        assertEquals(LENGTH, service.getDuration());

        heard.clear();
        send("PAUSE", 0);
        // PLAY with index -1 resumes the paused track, so the events show no TRACK_CHANGED.
        send("PLAY", -1);
        service.seekTo(3000);
        idle(0);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 3000"), heard);
        // The upper bound of 3500 leaves room for the time the fake player counts after the seek.
        assertTrue("playing on from 3000", service.getPosition() >= 3000 && service.getPosition() < 3500);

        send("NEXT", 0);
        assertEquals(REMOTE_TITLE, service.getCurrentTitle());
        // The newest opened source is REMOTE, so NEXT really switched what the player opened.
        assertEquals(DataSource.toDataSource(REMOTE), opened.get(opened.size() - 1));
        send("PREVIOUS", 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send("STOP", 0);
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
    }

    @Test
    public void trackEndMovesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        // Each row gives the repeat mode, the starting index, the index expected after the track
        // ends, and the expected state. Index 3 is the last track: with OFF it stops there, with
        // ALL_TRACKS it wraps to 0, and with ONE_TRACK it stays at the same index.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, 0, 1, AudioService.PlaybackState.Playing},
            {Playlist.RepeatMode.OFF, 3, 3, AudioService.PlaybackState.Stopped},
            {Playlist.RepeatMode.ALL_TRACKS, 3, 0, AudioService.PlaybackState.Playing},
            {Playlist.RepeatMode.ONE_TRACK, 1, 1, AudioService.PlaybackState.Playing},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send("PLAY", (Integer) c[1]);
            // heard is cleared before each track end, so after the loop it holds only the
            // ONE_TRACK case's events.
            heard.clear();
            idle(LENGTH + 100);
            assertEquals(c[0] + " from " + c[1], c[2], playlist.getCurrentIndex());
            assertEquals(c[3], service.getPlaybackState());
        }
        // ONE_TRACK started the track again
        assertEquals("TRACK_CHANGED", heard.get(0));
    }

    @Test
    public void playerErrorStopsAndSendsTheMessage() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // The error fires 500 ms into REMOTE, and idle(600) passes that point.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), failing);
        service.setPlaylist(playlist);
        send("PLAY", 2);
        heard.clear();
        idle(600);
        // The stop comes before the error, and the error message is formatted with the track's
        // title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_cannot_open_specified_file, REMOTE_TITLE)), heard);
    }

    @Test
    public void downloadAutoplayLoadsItsPlaylistThenPlays() throws Exception {
        // the PLAY PendingIntent a screen hands to AudioCacheService
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "TITLE", REMOTE_TITLE)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio548682_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio548682_PlaylistManager.createLoadIntent(app, "Audio548682_playlist.json"), 0));
        // The started-service list is cleared, so the next started service is the load request
        // that this PLAY causes.
        shadowOf(app).clearStartedServices();
        controller.withIntent(play).startCommand(0, 2);
        idle(0);
        assertEquals(Audio548682_PlaylistManager.getActionPrefix() + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        // While its playlist loads, the service stays stopped.
        assertTrue(service.isStopped());

        final Playlist loaded = playlist;
        onWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The callbacks run loaded first, then expanded, as a loader delivers them. After
                // both, playback starts at the index the intent gave.
                AudioService.onPlaylistLoaded(loaded);
                AudioService.onPlaylistExpanded(loaded);
            }
        });
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(REMOTE_TITLE, service.getCurrentTitle());

        // stopped, the service drops a playlist that has been expanded
        send("STOP", 0);
        onWorkerThread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistExpanded(loaded);
            }
        });
        assertNull(service.getPlaylist());

        // a load that fails ends the wait
        controller.withIntent(play).startCommand(0, 3);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio548682_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertTrue(service.isStopped());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tapRow(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView only creates row views during layout. A 4000 px height lays out every row,
        // so the holder for any index exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    @Test
    public void aTrackTappedOnAScreenPlaysInItsBarWhileAnotherStaysIdle() throws Exception {
        AppHost host = new AppHost();
        // Launcher entry 2 opens the Audio548688 screen.
        Activity screen = host.open(2).get();
        assertEquals(Audio548688.class, screen.getClass());
        tapRow(screen, 1);
        host.runStartedServices();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Owl", text(screen, R.id.track_title));
        // "0:10" is LENGTH in the bar's time format.
        assertEquals("0:10", text(screen, R.id.time_total));
        idle(3000);
        // After 3 s of fake time, the seek bar must have reached at least 2000.
        assertTrue("the seek bar moves", ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertNotEquals("0:00", text(screen, R.id.time_current));

        // Opening a second screen leaves playback running. That screen's bar shows no track and
        // offers play.
        Activity other = host.open(0).get();
        assertTrue(player.isPlaying());
        assertEquals("Owl", text(screen, R.id.track_title));
        assertEquals(app.getString(R.string.no_track), text(other, R.id.track_title));
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(player.isPaused());
        Set<Integer> seen = new HashSet<>();
        // Sampling every 500 ms four times must see both visibilities while paused. The other
        // screen's time never blinks.
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals("the current time blinks", new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        assertEquals(View.VISIBLE, other.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void aScreenLaunchedWithATrackPlaysItOnceNotAgainWhenTurned() throws Exception {
        AppHost host = new AppHost();
        AudioService player = host.service(AudioService.class);
        ActivityController<Audio548689> screen = Robolectric.buildActivity(Audio548689.class,
                new Intent(app, Audio548689.class).putExtra("AutoPlayTrack", 3)).setup();
        host.runStartedServices();
        assertEquals("Live radio", player.getCurrentTitle());
        idle(LENGTH + 100); // the last track ends
        assertTrue(player.isStopped());

        // recreate() hands the same intent, with its extra, to a new instance. The player must
        // stay stopped.
        screen.recreate(); // turned
        host.runStartedServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void aScreenThatComesBackFollowsTheServicesTrack() throws Exception {
        AppHost host = new AppHost();
        AudioService player = host.service(AudioService.class);
        ActivityController<? extends Activity> screen = host.open(0);
        tapRow(screen.get(), 0);
        host.runStartedServices();
        // The screen is destroyed while index 0 plays. Playback continues, and the track end moves
        // on to index 1.
        screen.pause().stop().destroy(); // Up, while Sunrise plays
        host.runStartedServices(); // the list saved
        idle(LENGTH + 100);
        assertEquals("Birdsong", player.getCurrentTitle());

        Activity again = host.open(0).get();
        // The reopened screen follows the service's playlist, still at index 1, so NEXT then
        // reaches REMOTE.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        again.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals(REMOTE_TITLE, player.getCurrentTitle());
    }

    @Test
    public void aStreamThatAnotherScreenPlaysShowsInTheBarOfTheScreenThatTakesItBack() throws Exception {
        AppHost host = new AppHost();
        // Launcher entries 3 and 0 each tap row 3, the live stream, and then the first screen
        // comes back.
        ActivityController<? extends Activity> weekend = host.open(3);
        tapRow(weekend.get(), 3);
        host.runStartedServices();
        weekend.pause().stop();
        ActivityController<? extends Activity> morning = host.open(0);
        tapRow(morning.get(), 3);
        host.runStartedServices();
        morning.pause().stop();
        weekend.restart().resume();
        host.runStartedServices();
        // Counting the opened sources here shows whether the play tap below opens the stream
        // again.
        int streams = opened.size();

        weekend.get().findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals("Live radio", text(weekend.get(), R.id.track_title));
        assertEquals(View.VISIBLE, weekend.get().findViewById(R.id.pause).getVisibility());
        assertEquals("the stream is not restarted", streams, opened.size());
    }
}

/*
 * Drives the offline audio cache under Robolectric. One test picks download, delete and
 * download-and-play from a screen's row menu and then restarts the app; the others call
 * AudioCacheService directly against a local StandInServer. Each test starts with mounted external
 * storage, both static index maps cleared and a fresh AppHost, so no map left by an earlier test
 * or host is seen. Asynchronous work is awaited through runUntil, which runs the host's started
 * services and polls a condition until it holds or ten seconds pass.
 */
package com.miritix.titi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.miritix.titi.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The offline cache from a screen's row menu, then through AudioCacheService's API; the app's
 * services hosted by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Shared index file in the app's private files directory, the one indexHas reads through
     * getFileStreamPath.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * A screen's own index file; the restart test expects it to be merged into INDEX and then
     * deleted.
     */
    private static final String SCREEN_INDEX = "Audio548682_cache.dat";

    /**
     * Started on port 0, so it gets a free port; url builds addresses from its real port.
     */
    private StandInServer server;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() {
        // Downloads need mounted storage; the refused-types test unmounts it later to check that
        // enqueueDownload returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Clearing the static maps before the host starts makes the service load its index from
        // disk, not from a map kept by an earlier test.
        forgetMaps();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    @Test
    public void theRowMenuDownloadsPlaysAndDeletesAndTheIndexSurvivesARestart() throws Exception {
        // Fixed port 8765, because the screen's track URI names it; the setUp server on a free
        // port serves only the direct-API tests.
        StandInServer tracks = StandInServer.start(8765); // the track data's server
        List<DataSource> opened = new ArrayList<>();
        // Records every data source a media player opens and reports each as 10000 ms long with no
        // preparation delay, so the last entry shows what playback used.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        try {
            // Row 2 of the first screen's list is the remote file named by uri.
            ActivityController<? extends Activity> screen = host.open(0);
            AudioCacheService cache = host.service(AudioCacheService.class);
            String uri = "http://localhost:8765/files/Audio548682_remote.mp3";

            rowMenu(screen.get(), PlaylistAdapter.GROUP_DOWNLOAD);
            // The download runs in a started service, so the result is polled rather than checked
            // at once.
            runUntil(() -> cache.isCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
            File file = new File(cache.getCachedPath(uri));
            // Downloads land in an audio folder under the app's external cache directory.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.titi/cache/audio"),
                    file.getParentFile());
            // Must equal, byte for byte, the stub file the server sends.
            assertArrayEquals(Files.readAllBytes(new File("stubs/files/Audio548682_remote.mp3").toPath()),
                    Files.readAllBytes(file.toPath()));
            assertTrue(rowDescription(screen.get()).endsWith("(kept offline)"));

            // Deleting must also remove the file from disk, which the next assertion checks.
            rowMenu(screen.get(), PlaylistAdapter.GROUP_DELETE_DOWNLOAD);
            runUntil(() -> !cache.isCached(uri));
            assertFalse(file.exists());

            // With the file gone, this entry downloads again and then plays; the last opened
            // source must be the local path, not the remote URI.
            rowMenu(screen.get(), PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY);
            runUntil(host.service(AudioService.class)::isPlaying);
            assertEquals(DataSource.toDataSource(file.getPath()), opened.get(opened.size() - 1));

            // the app ends, its cache service saving the index, and starts again
            screen.pause().stop().destroy();
            host.destroy();
            // A condition that is already true still runs the started services once, so the
            // stopping cache service gets to save its index.
            runUntil(() -> true);
            // Clearing the maps again makes the new host read the index from the saved file, as
            // after a real process restart.
            forgetMaps();
            host = new AppHost();
            Activity again = host.open(0).get();
            runUntil(() -> host.service(AudioCacheService.class).isCached(uri));
            // the loaded index redraws the rows; a kept file is played from its row, not downloaded
            assertTrue(rowDescription(again).endsWith("(kept offline)"));
            // ScreenTest builds row 2's context menu and lists its group ids; the tail from group
            // 14 on must be exactly 14, 18, 13, 19.
            List<Integer> groups = ScreenTest.groups(ScreenTest.menu(again, 2));
            assertEquals("[14, 18, 13, 19]", groups.subList(groups.indexOf(14), groups.size()).toString());
        } finally {
            tracks.stop();
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = cacheService(INDEX);
        // An endless body keeps the item in DOWNLOADING long enough to cancel it.
        String uri = url("/stream"); // never ends
        assertTrue(cache.enqueueDownload(uri));
        runUntil(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        cache.cancelDownload(uri);
        runUntil(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        String path = cache.getCachedPath(uri);
        // Cancelling must leave neither the final file nor its .part file.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void refusedTypesHttpErrorsAndNoStorageDownloadNothing() throws Exception {
        AudioCacheService cache = cacheService(INDEX);
        // An HTML page and a missing file: refused by type and by HTTP error, both must end in
        // ERROR with no file written.
        for (String uri : new String[] {url("/7.html"), url("/files/missing.mp3")}) {
            assertTrue(cache.enqueueDownload(uri));
            runUntil(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.ERROR);
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Without mounted storage enqueueDownload refuses at once and returns false instead of
        // queueing.
        assertFalse(cache.enqueueDownload(url("/files/Audio548689_remote.mp3")));
        // no download left, so no download notification either
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void screenIndexSurvivesRestartAndIsMergedIntoTheSharedOne() throws Exception {
        AudioCacheService first = cacheService(SCREEN_INDEX);
        String uri = url("/files/Audio548687_remote.mp3");
        assertTrue(first.enqueueDownload(uri));
        // switched before the download ends: the updater records it in the screen's index
        first.selectFile(INDEX);
        // Polls the index file on disk, not the in-memory map.
        runUntil(() -> indexHas(SCREEN_INDEX, uri));

        // the app ends; when it starts again the screen's index is merged into the shared one
        host.destroy();
        forgetMaps();
        host = new AppHost();
        AudioCacheService second = cacheService(INDEX);
        // Loading the screen's index into a service whose selected file is INDEX merges it; done
        // once the uri is cached and the screen's file is gone.
        second.loadIfNeeded(SCREEN_INDEX);
        runUntil(() -> second.isCached(uri) && !app.getFileStreamPath(SCREEN_INDEX).exists());
        assertTrue(new File(second.getCachedPath(uri)).exists());

        // the service stopping saves the merged index
        host.destroy();
        // The file written at stop is read back through AudioCacheMap.read.
        runUntil(() -> indexHas(INDEX, uri));
    }

    /** Picks the item of group from the remote file's row menu (row 2). */
    private static void rowMenu(Activity screen, int group) {
        // The item id is the adapter position the screen acts on, and the group picks the action.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The remote file's row (row 2) as the list shows it now. */
    private static String rowDescription(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Lets posted rebinds run for 100 ms of main-looper time so the row shows the current
        // cache state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_description))
                .getText().toString();
    }

    private boolean indexHas(String index, String uri) throws Exception {
        File file = app.getFileStreamPath(index);
        // A missing file counts as not cached, so the poll keeps waiting instead of failing.
        return file.exists() && AudioCacheMap.read(file).isCached(uri);
    }

    private String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    private AudioCacheService cacheService(String index) {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The selected index file decides where the service records downloads.
        cache.selectFile(index);
        return cache;
    }

    private static void forgetMaps() {
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheService.putCacheMap(SCREEN_INDEX, null);
    }

    /** Runs the started services and main-thread work until done holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Ten-second limit; each pass runs the started services, checks done and sleeps 10 ms, so
        // done is always checked at least once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            host.runStartedServices();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}

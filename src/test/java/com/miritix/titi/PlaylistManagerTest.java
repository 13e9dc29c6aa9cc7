package com.miritix.titi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.miritix.titi.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The four screens' playlist managers, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra-key prefix shared by all managers; action and broadcast names instead carry each
     * screen's own prefix.
     */
    private static final String EXTRA = "com.miritix.titi.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the max age under which a just-saved file counts as fresh.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /** One screen's manager and track data. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final String prefix;
        /**
         * Resource ids in the order files, titles, descriptions, types; expandAll maps them by
         * index to the matching extras.
         */
        final int[] arrays;

        Manager(Class<? extends IntentService> type, String screen, int... arrays) {
            this.type = type;
            this.screen = screen;
            // For Audio548682 this gives com.miritix.titi.Audio548682.PlaylistManager., to which
            // action. or broadcast. and a name are appended.
            this.prefix = "com.miritix.titi." + screen + ".PlaylistManager.";
            this.arrays = arrays;
        }
    }

    /**
     * The screen test opens screen n for MANAGERS[n], so this order must match the launcher's.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio548682_PlaylistManager.class, "Audio548682", R.array.Audio548682_track_files,
                R.array.Audio548682_track_titles, R.array.Audio548682_track_descriptions, R.array.Audio548682_track_types),
        new Manager(Audio548687_PlaylistManager.class, "Audio548687", R.array.Audio548687_track_files,
                R.array.Audio548687_track_titles, R.array.Audio548687_track_descriptions, R.array.Audio548687_track_types),
        new Manager(Audio548688_PlaylistManager.class, "Audio548688", R.array.Audio548688_track_files,
                R.array.Audio548688_track_titles, R.array.Audio548688_track_descriptions, R.array.Audio548688_track_types),
        new Manager(Audio548689_PlaylistManager.class, "Audio548689", R.array.Audio548689_track_files,
                R.array.Audio548689_track_titles, R.array.Audio548689_track_descriptions, R.array.Audio548689_track_types),
    };

    /** Calls the manager's one static method with this return type and argument (names differ per manager). */
    private Object call(Manager m, Class<?> returns, Object arg) throws Exception {
        // The first match is returned; if two methods matched, getDeclaredMethods' unspecified
        // order would pick either.
        for (Method method : m.type.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && params.length == (arg == null ? 0 : 1) && (arg == null || params[0].isInstance(arg))) {
                // The methods need not be public.
                method.setAccessible(true);
                return arg == null ? method.invoke(null) : method.invoke(null, arg);
            }
        }
        throw new AssertionError(m.screen + " has no such method");
    }

    private Intent intent(Manager m, String action) {
        // The explicit class addresses the service and the action names the job.
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
        // Every job names the screen's own file, e.g. Audio548682_playlist.json in the app's files
        // directory, where the screen test reads it.
        intent.putExtra(EXTRA + "FILENAME", m.screen + "_playlist.json");
        return intent;
    }

    private Intent load(Manager m, long maxAge) {
        // A file older than maxAge milliseconds is reported as STALE instead of loaded.
        return intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager with the intent, waits for its job; returns the broadcasts ("NAME STATUS"). */
    private List<String> send(Manager m, Intent intent) throws Exception {
        final List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // Keeps only the action's last dot segment, e.g. PLAYLIST_NOT_LOADED, and appends
                // the STATUS extra when present.
                String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
                got.add(status == null ? name : name + " " + status);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // An intent whose categories the filter lacks does not match, so DEFAULT is listed to
        // accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        IntentService service = Robolectric.buildIntentService(m.type, intent).create().get();
        // create() only builds the service; the job begins with onStartCommand, which hands the
        // intent to the IntentService's worker thread.
        service.onStartCommand(intent, 0, 1);
        long end = System.currentTimeMillis() + 30000;
        // IntentService stops itself once its queue is empty; after 30 s without that, the
        // broadcasts so far are returned as they are.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        service.onDestroy();
        // LocalBroadcastManager delivers on the main looper, so idling it here gets every
        // broadcast in before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return got;
    }

    @Test
    public void loadGivesASavedFreshFileAndTellsMissingStaleAndUnreadableApart() throws Exception {
        for (Manager m : MANAGERS) {
            // With no file yet, LOAD reports NOT_FOUND.
            assertEquals(m.screen, asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(m, load(m, DAY)));

            // the screens' synchronous build: no network, the "playlist" entry is left out
            Playlist.PlaylistExpander screenBuild = new Playlist.PlaylistExpander(app);
            screenBuild.key = m.screen + "/list";
            // Built from the four resource arrays without expansion, which gives the 4 tracks
            // checked next.
            Playlist saved = screenBuild.setResources(app, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]).build();
            assertEquals(4, saved.size());
            // The index is set before the list goes to the manager, so SAVE writes it and LOAD
            // must restore 2.
            saved.setCurrentIndex(2);
            call(m, void.class, saved);
            assertEquals(m.screen, asList("PLAYLIST_SAVED"), send(m, intent(m, "SAVE")));

            assertEquals(m.screen, asList("PLAYLIST_LOADED"), send(m, load(m, DAY)));
            assertEquals(PlaylistLoadStatus.FRESH, call(m, PlaylistLoadStatus.class, app));
            Playlist loaded = (Playlist) call(m, Playlist.class, null);
            // LOAD must produce a new object read from the file, not hand back the list it was
            // given.
            assertNotSame(saved, loaded);
            assertTrue(m.screen, loaded.isSameAs(saved) && loaded.hasSameTracks(saved));
            assertEquals(2, loaded.getCurrentIndex());

            // Sleeping 5 ms makes the file older than the 1 ms max age used next.
            Thread.sleep(5);
            assertEquals(m.screen, asList("PLAYLIST_NOT_LOADED STALE"), send(m, load(m, 1)));

            OutputStream out = app.openFileOutput(m.screen + "_playlist.json", Context.MODE_PRIVATE);
            // Truncated JSON forces a parse failure on the next LOAD.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
            out.close();
            assertEquals(m.screen, asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(m, load(m, DAY)));
        }
    }

    /** Expands each screen's list (as its Refresh does) and checks what took the "playlist" entry's place. */
    private void expandAll(boolean serverUp) throws Exception {
        for (Manager m : MANAGERS) {
            // Each list is built with only a key and an owner name, so its tracks come from the
            // expansion the intent asks for.
            Playlist.PlaylistExpander refresh = new Playlist.PlaylistExpander(app);
            refresh.key = m.screen + "/list";
            refresh.ownerName = "com.miritix.titi." + m.screen;
            call(m, void.class, refresh.build());
            // Saving after expanding is why two broadcasts arrive, in that order.
            Intent expand = intent(m, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
            for (int i = 0; i < 4; i++) {
                expand.putExtra(EXTRA + extras[i], m.arrays[i]);
            }
            assertEquals(m.screen, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(m, expand));

            Playlist p = (Playlist) call(m, Playlist.class, null);
            assertEquals(m.screen, p.folder);
            // The four resource tracks stay; with the server up the playlist entry becomes two
            // streams at indexes 4 and 5, and with it down the entry is left out.
            assertEquals(serverUp ? 6 : 4, p.size());
            // Track 3 is the resource list's own stream, present either way.
            assertEquals("http://localhost:8765/stream", p.getTrackUri(3));
            if (serverUp) {
                assertEquals("http://localhost:8765/stream2", p.getTrackUri(5));
                assertEquals(m.screen + " - Live radio 2", p.getItem(5).title);
                assertTrue(p.getItem(5).source.isStream());
            }
            // After expand-and-save the status reads SAVED rather than FRESH.
            assertEquals(PlaylistLoadStatus.SAVED, call(m, PlaylistLoadStatus.class, app));
        }
    }

    /** The stand-in on the track data's port 8765, which another test may hold for a while. */
    private static StandInServer standIn() throws Exception {
        // Retries every 100 ms while start throws UncheckedIOException, as it does when the port
        // is still bound; after 30 s the last failure is rethrown.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try {
                return StandInServer.start(8765);
            } catch (UncheckedIOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void expandPutsTheListsStreamsInPlaceOfItsEntryOrLeavesItOutWhenTheServerIsDown() throws Exception {
        StandInServer server = standIn();
        try {
            expandAll(true);
        } finally {
            server.stop();
        }
        // Before the server-down pass, waits until a connection to 8765 is refused; after 30 s it
        // goes on anyway.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                new Socket("localhost", 8765).close();
            } catch (ConnectException refused) {
                break;
            }
        }
        expandAll(false);
    }

    /** The titles of the rows the screen's list shows, laid out. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 4000 px binds every row, so
        // findViewHolderForAdapterPosition finds each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Each screen as the launcher opens it: a cold start expands its list with the stand-in's streams and
     * saves it; the next start loads that file (a title changed in it shows); Refresh expands it again.
     */
    @Test
    public void eachScreenExpandsItsListOnAColdStartLoadsItNextTimeAndRefreshExpandsItAgain() throws Exception {
        StandInServer server = standIn();
        try {
            for (int n = 0; n < MANAGERS.length; n++) {
                final Manager m = MANAGERS[n];
                AppHost host = new AppHost();
                // The first four resource titles, then the two streams the server supplies for the
                // playlist entry.
                List<String> expected =
                        new ArrayList<>(asList(app.getResources().getStringArray(m.arrays[1])).subList(0, 4));
                expected.addAll(asList(m.screen + " - Live radio", m.screen + " - Live radio 2"));

                ActivityController<? extends Activity> cold = host.open(n);
                assertEquals(m.screen, expected, rows(cold.get()));
                // Closing the screen and running started services lets its expand-and-save finish,
                // writing the file edited next.
                cold.pause().stop().destroy();
                host.runStartedServices();

                File file = new File(app.getFilesDir(), m.screen + "_playlist.json");
                String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                // A changed title shows whether the next start loads this file rather than
                // expanding again.
                Files.write(file.toPath(), saved.replace("Live radio 2", "Kept radio 2").getBytes("UTF-8"));
                final List<Object> loads = new ArrayList<>();
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        try {
                            // Records the load status at the moment PLAYLIST_LOADED arrives;
                            // onReceive cannot throw checked exceptions, so they become assertion
                            // errors.
                            loads.add(call(m, PlaylistLoadStatus.class, app));
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                };
                IntentFilter loaded = new IntentFilter(m.prefix + "broadcast.PLAYLIST_LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(app).registerReceiver(receiver, loaded);
                Activity next = host.open(n).get();
                LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
                // Opening the second time must load exactly once, with status FRESH.
                assertEquals(m.screen, asList(PlaylistLoadStatus.FRESH), loads);
                expected.set(5, m.screen + " - Kept radio 2");
                assertEquals(m.screen, expected, rows(next));

                // Refresh expands again, so the server's title returns at row 5.
                assertTrue(next.onOptionsItemSelected(shadowOf(next).getOptionsMenu().findItem(R.id.refresh)));
                host.runStartedServices();
                expected.set(5, m.screen + " - Live radio 2");
                assertEquals(m.screen, expected, rows(next));
            }
        } finally {
            server.stop();
        }
    }
}

/*
 * Tests the Shoutcast status lookup and the track-info dialog against real HTTP servers on the
 * loopback address. The first test runs ShoutcastInfoTask directly and records the listener's
 * calls through Calls, using a closed port, a malformed uri and a Page server whose /7.html answer
 * is set per call. The other tests open the first launcher screen and pick the track-info item of
 * a row's menu. They then poll until the dialog shows and read its text views: a stream served by
 * StandInServer, a stream whose status page answers 404, and an asset whose tags come from
 * ShadowMediaMetadataRetriever.
 */
package com.miritix.titi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.miritix.titi.stubs.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The first screen's stream row uses this uri, so the dialog tests need a server listening on
     * port 8765.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Dialog texts are expected joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    /** The listener's calls, in order. */
    static final class Calls implements TrackInfoTask.Listener {
        final List<String> log = new ArrayList<>();

        @Override
        public void onTrackInfoLoaded(StreamMetadata metadata) {
            // This is an identity check, so "empty" is logged only when the very object returned
            // by StreamMetadata.empty() is passed.
            log.add(metadata == StreamMetadata.empty() ? "empty" : "loaded");
        }

        @Override
        public void onError(String uri, int code) {
            log.add(code + " " + uri);
        }
    }

    private static Calls lookUp(String uri) throws Exception {
        Calls calls = new Calls();
        // get blocks for up to 20 seconds while the task runs. Idling the main looper afterwards
        // runs anything the task posted there, so the log holds every listener call once lookUp
        // returns.
        new ShoutcastInfoTask(calls).execute(uri).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    /** A server whose /7.html answers with the given code and body, counting the requests. */
    static final class Page implements HttpHandler {
        final HttpServer server;
        /**
         * These fields are written on the test thread and read or counted on the server's handler
         * thread, hence volatile.
         */
        volatile int code;
        volatile String body;
        volatile int requests;

        Page(int port) throws IOException {
            // Port 0 binds any free port; callers read the real one back from server.getAddress().
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/7.html", this);
            server.start();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requests++;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        /**
         * Only /7.html has a handler here and every other path gets the server's own 404. So the
         * -3 answer below can only come from the task reading this page.
         */
        String lookUp(int code, String body) throws Exception {
            this.code = code;
            this.body = body;
            return TrackInfoTest.lookUp("http://localhost:" + server.getAddress().getPort() + "/stream").log.toString();
        }
    }

    @Test
    public void failuresGiveTheirCodeThenEmptyMetadata() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // lookup hits a refused connection and reports -2.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String closed = "http://localhost:" + socket.getLocalPort() + "/stream";
        socket.close();
        assertEquals(Arrays.asList("-2 " + closed, "empty"), lookUp(closed).log);
        assertEquals(Arrays.asList("-1 not a uri", "empty"), lookUp("not a uri").log);

        Page page = new Page(0);
        try {
            String uri = "http://localhost:" + page.server.getAddress().getPort() + "/stream";
            assertEquals("[-1 " + uri + ", empty]", page.lookUp(404, "<html><body>Not found</body></html>"));
            assertEquals("[-1 " + uri + ", empty]", page.lookUp(200, "Not a status page"));
            // Unlike the plain text above, which gives -1, an HTML body holding comma-separated
            // fields the task cannot use gives -3; every failure is still followed by the empty
            // metadata.
            assertEquals("[-3 " + uri + ", empty]", page.lookUp(200, "<html><body>1,1,many</body></html>"));
        } finally {
            page.server.stop(0);
        }
    }

    // --- the screens' track-info dialog (through Audio548682's row menu) ---

    /** Opens the launcher's first screen with the app's services hosted by AppHost. */
    private static Audio548682 startScreen() throws Exception {
        // The cast fails unless screen 0 of the launcher is an Audio548682.
        return (Audio548682) new AppHost().open(0).get();
    }

    /** Picks "Track info" in the row menu of the track with this uri; returns the dialog it ends in. */
    private static Dialog trackInfo(Audio548682 screen, String uri) throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) screen.recyclerView.getAdapter();
        int row = 0;
        // A linear search by uri with no bound, so a uri missing from the playlist runs past the
        // adapter's last item.
        while (!uri.equals(adapter.getItem(row).uri)) {
            row++;
        }
        // The menu item's id is the row index and group 6 picks the track-info action, the same
        // pair a long-press menu would deliver.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        long end = System.currentTimeMillis() + 20000;
        // The loop polls for up to 20 seconds. Idling the main looper runs the results posted from
        // the background lookup, and the 10 ms sleep gives that lookup time to progress. If time
        // runs out, the assertion below checks whatever dialog was shown last.
        while (!screen.showingTrackInfo && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be the support library's AlertDialog, the one imported here, not the
        // framework class.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, so assertEquals(null, …) checks that a section
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamDialogShowsTheSongAndTheLiveFigures() throws Exception {
        StandInServer server = StandInServer.start(8765);
        try {
            Audio548682 screen = startScreen();
            Dialog dialog = trackInfo(screen, STREAM);
            // The title joins the stream's name and the song title from the status page, with a
            // blank line between them.
            assertEquals("Live radio" + NL + NL + "Live radio - Tone", text(dialog, R.id.title_text));
            // Nothing is connected to /stream while the status is read, so the current, unique and
            // peak listener counts are all 0; 100 is the server's default maximum and 24 the bit
            // rate it reports.
            assertEquals(screen.getString(R.string.metadata_status_online) + NL
                    + "0 listeners (0 unique)" + NL
                    + screen.getString(R.string.metadata_peak_listeners, 0) + NL
                    + screen.getString(R.string.metadata_max_listeners, 100) + NL
                    + screen.getString(R.string.metadata_bitrate, 24), text(dialog, R.id.shoutcast_text));
            assertEquals("The server's live stream.", text(dialog, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // Page takes the stream's port, so the stream row's status page answers 404 with a plain
        // body.
        Page page = new Page(8765);
        page.code = 404;
        page.body = "Not found";
        try {
            Audio548682 screen = startScreen();
            Dialog dialog = trackInfo(screen, STREAM);
            assertEquals("Live radio", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            trackInfo(screen, STREAM);
            // Two dialogs but one request: the failed status page was not fetched again for the
            // second.
            assertEquals(1, page.requests);
        } finally {
            page.server.stop(0);
        }
    }

    @Test
    public void assetDialogShowsTheFilesTags() throws Exception {
        // The transform maps any file descriptor to the key "asset", so the metadata registered
        // below is found for whatever asset descriptor the screen gives the retriever.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog dialog = trackInfo(startScreen(), "sunrise.mp3");
        // No title tag is registered, so "Sunrise" must come from the screen's own track title,
        // while artist, album and year come from the tags.
        assertEquals("Sunrise", text(dialog, R.id.title_text));
        assertEquals("Dawn Chorus", text(dialog, R.id.artist_text));
        assertEquals("Mornings", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone bundled with the app.", text(dialog, R.id.description_text));
    }
}

/*
 * Tests Playlist without any service: moving between tracks under each repeat mode, the shuffle
 * play order, and a write and read through PlaylistFile. tracks(n) builds lists with the same
 * expander a manager uses, with no playlist entry, so no network is touched.
 */
package com.miritix.titi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** n tracks built as a manager builds them (no "playlist" entry, so no network). */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            // Even indexes are asset files, odd ones URLs; odd types follow i % 3, so i=1 is
            // remote, 3 stream, 5 remote, 9 stream.
            files[i] = i % 2 == 0 ? "t" + i + ".mp3" : "http://host/t" + i;
            titles[i] = "Track " + i;
            types[i] = i % 2 == 0 ? "asset" : i % 3 == 0 ? "stream" : "remote";
        }
        // Titles double as descriptions; the key's Folder part becomes the playlist's folder, as
        // the file test checks.
        return new Playlist.PlaylistExpander("Folder/list", "owner").expand(files, titles, titles, types).build();
    }

    @Test
    public void manualMovesWrapAndTheEndOfATrackFollowsTheRepeatMode() {
        Playlist p = tracks(3);
        p.setCurrentIndex(2);
        p.currentPosition = 5000;
        // A manual next from the last track wraps to 0 and resets the position.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertEquals(0, p.currentPosition);
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // At a track's end ONE_TRACK stays on 2, ALL_TRACKS wraps to 0, and OFF steps 0, 1, 2 and
        // then returns false, leaving the index at 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        // An empty list has nothing to move to, even manually.
        assertFalse(tracks(0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleMakesAPlayOrderThatNextAndPreviousFollow() {
        Playlist p = tracks(20);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(7);
        p.shuffle();
        List<Integer> walk = new ArrayList<>();
        List<Integer> inListOrder = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            walk.add(p.getCurrentIndex());
            inListOrder.add((7 + i) % 20);
            // next returns true 19 times and false on the 20th, so the shuffle order has exactly
            // 20 steps.
            assertEquals(i < 19, p.next(Playlist.AdvanceReason.TRACK_ENDED));
        }
        assertEquals(20, new HashSet<>(walk).size());
        // Fails on a shuffle that only walks the list in order from 7.
        assertNotEquals(inListOrder, walk);
        // previous must retrace the same order backwards from the last track.
        for (int i = 18; i >= 0; i--) {
            p.previous();
            assertEquals(walk.get(i).intValue(), p.getCurrentIndex());
        }
        // Shuffling changes the play order only; the tracks keep their list positions.
        for (int i = 0; i < 20; i++) {
            assertEquals("Track " + i, p.getItem(i).title);
        }
    }

    /**
     * Joins every field a round trip must keep, one line per track, so a failed comparison shows
     * which field differs.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.folder + "|" + p.playbackOrder + "|"
                + p.repeatMode + "|" + p.currentIndex + "|" + p.currentPosition);
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            s.append("\n").append(t.uri).append("|").append(t.title).append("|").append(t.description).append("|")
                    .append(t.artist).append("|").append(t.album).append("|").append(t.year).append("|").append(t.source);
        }
        return s.toString();
    }

    @Test
    public void aWrittenFileReadsBackAsTheSamePlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist p = tracks(4);
        // A comma and quotes check that text fields survive the file format.
        p.getItem(1).artist = "Artist, with comma";
        p.getItem(1).album = "Album \"quoted\"";
        p.getItem(1).year = "1999";
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Playback state is not kept: the read list comes back Stopped.
        p.playbackState = AudioService.PlaybackState.Paused;
        p.setCurrentIndex(3);
        p.currentPosition = 1234;
        long before = System.currentTimeMillis();
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.write(app, "list.json");

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.read(app, "list.json");
        // The write stamps the current time and the read must restore the same stamp.
        assertTrue(out.timestamp >= before);
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(describe(p), describe(in.toPlaylist(app)));
        assertEquals("Folder", in.toPlaylist(app).folder);
        assertEquals(AudioService.PlaybackState.Stopped, in.toPlaylist(app).playbackState);

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // A file marked CANCELLED before reading stays cancelled and yields no playlist.
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        cancelled.read(app, "list.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(app));
    }
}

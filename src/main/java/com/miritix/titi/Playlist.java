/*
 * Holds an ordered list of AudioItem tracks with a current index and position, and walks it
 * forward or back in list order or in a shuffled order, following the repeat mode.
 * PlaylistExpander builds a Playlist from parallel string arrays, either at once from resources or
 * on a worker thread that fetches .pls and .m3u lists over HTTP. PlaylistFile saves a playlist as
 * JSON in the app's files and reads it back, with a state that another thread can set to
 * CANCELLED. next, previous, playPosition and trackAt share the order array, which is remade
 * whenever its length no longer matches the track count.
 */
package com.miritix.titi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current track, a play order and a repeat mode. The list keeps the order
 * of its resource arrays; shuffling changes only the order in which next and previous walk it, so
 * every index (currentIndex, getItem, indexOf) is a list index.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why next is called: MANUAL (the user) always moves on and wraps; TRACK_ENDED (the player at
     * the end of a track) follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * How a playlist's entries are expanded; AUTOMATIC is the only mode (when it is built).
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Types are compared after trimming and lower-casing, so " Asset " matches TYPE_ASSET.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The assets folder of the asset tracks: the part of the id before '/'.
     */
    public String folder = "";
    public String id;
    public String name;
    /**
     * A list index; -1 when there is no current track.
     */
    public int currentIndex = -1;
    /**
     * The position in the current track, in ms.
     */
    public int currentPosition;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order (list indexes), made by shuffle.
     */
    private int[] order;

    public Playlist() {
    }

    /**
     * Makes a new random play order, with the current track first, that next and previous follow
     * while playbackOrder is SHUFFLE.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        // A Fisher-Yates pass: each slot from the end swaps with a random slot at or before it, so
        // every order is equally likely.
        for (int i = newOrder.length - 1; i > 0; i--) {
            swap(newOrder, i, RANDOM.nextInt(i + 1));
        }
        // The current track is then swapped to the front. For example, order {2,0,1} with
        // currentIndex 1 becomes {1,0,2}. With currentIndex -1 nothing matches and the order stays
        // as shuffled.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                swap(newOrder, 0, i);
            }
        }
        order = newOrder;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /**
     * True when p has the same tracks (uris) in the same list order.
     */
    public boolean hasSameTracks(Playlist p) {
        // Sizes are compared first, so the loop can index both lists safely.
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    /**
     * True when p has the same id; false for null.
     */
    public boolean isSameAs(Playlist p) {
        // A null id never matches, not even another playlist with a null id.
        return p != null && id != null && id.equals(p.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The current track, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in the play order, wrapping from the first to the
     * last. Does nothing on an empty list.
     */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        // With no current track p is -1, so the test p > 0 fails and previous goes to the last
        // play position, n - 1. In list order with 3 tracks, current 0 moves to 2.
        int p = playPosition();
        moveTo(trackAt(p > 0 ? p - 1 : n - 1));
    }

    /**
     * Moves to the next track in the play order (the first when there is no current track).
     * MANUAL wraps from the last track to the first. TRACK_ENDED follows repeatMode: ONE_TRACK
     * stays on the current track, ALL_TRACKS wraps, OFF ends at the last track, which stays current.
     *
     * @return true when there is a track to play (the current one after the call); false when the
     *         list is empty or, for TRACK_ENDED with repeat OFF, it has ended
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            // An empty list also clears the current track.
            currentIndex = -1;
            return false;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        // ONE_TRACK repeats only when there is a valid current track; without one it falls through
        // and starts the list.
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // p is -1 without a current track, so p + 1 is 0 and the first track in the play order is
        // chosen.
        int p = playPosition();
        if (p + 1 < n) {
            moveTo(trackAt(p + 1));
            return true;
        }
        // Reached only at the last play position. Example with 3 tracks in list order and current
        // 2: MANUAL moves to 0, TRACK_ENDED with ALL_TRACKS moves to 0, and TRACK_ENDED with OFF
        // keeps 2 and returns false.
        if (ended && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        moveTo(trackAt(0));
        return true;
    }

    /**
     * The shuffled order while shuffling (made on first use), null when playing in list order.
     */
    private int[] playOrder() {
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            return null;
        }
        // The order is rebuilt when the track count has changed, and shuffle puts the current
        // track first again.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Where the current track is in the play order; -1 when there is no current track.
     */
    private int playPosition() {
        int[] o = playOrder();
        if (o == null) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        // A linear search; it returns -1 when currentIndex is not in the order, as with -1.
        for (int p = 0; p < o.length; p++) {
            if (o[p] == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    /**
     * position must lie in 0 to size - 1; next and previous pass only such values.
     */
    private int trackAt(int position) {
        int[] o = playOrder();
        return o == null ? position : o[position];
    }

    private void moveTo(int index) {
        // Moving to the same index keeps the position, so a one-track list that wraps onto itself
        // does not restart the track.
        if (index != currentIndex) {
            currentIndex = index;
            currentPosition = 0;
        }
    }

    /**
     * Takes a valid index or -1 (no current track); ignores anything else. A new index starts at
     * position 0.
     */
    public void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(5) changes nothing, while -1 clears the current track and
        // resets the position if it was set.
        if (index == -1 || isValidIndex(index)) {
            moveTo(index);
        }
    }

    /**
     * The track at a list index, or null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The first track with the same uri and title, or -1.
     */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem track = items.get(i);
            // The title test is null-safe: two null titles match.
            if (track.isSameAs(item) && (track.title == null ? item.title == null : track.title.equals(item.title))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        // A null uri ends the loop at once and returns -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * True only for this very playlist; a copy with the same id and tracks does not match.
     */
    public boolean matches(Object o) {
        return o == this;
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The uri of the track at a list index, or null outside the list.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Nothing needs
     * preparing in this implementation: comparing and syncing use only the playlists' own state.
     */
    public static void prepare() {
    }

    /**
     * True when a type in typesRes is "playlist" (with a file entry), so the list needs the
     * playlist manager to expand it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only indexes present in both arrays count, so a "playlist" type with no file entry is
        // ignored. With types {"asset", " Playlist "} and two files the result is true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i].trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The keys here must match those that fromJson and PlaylistFile.read look up.
     */
    private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", p.id);
        json.put("name", p.name);
        json.put("folder", p.folder);
        // nameOf gives null for a null mode; org.json's put then leaves the key out and fromJson
        // falls back to the default.
        json.put("playbackOrder", nameOf(p.playbackOrder));
        json.put("repeatMode", nameOf(p.repeatMode));
        json.put("currentIndex", p.currentIndex);
        json.put("currentPosition", p.currentPosition);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : p.items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            // Null metadata such as a missing year is likewise left out and read back as null.
            track.put("year", item.year);
            track.put("source", nameOf(item.source));
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static String nameOf(Enum<?> constant) {
        return constant == null ? null : constant.name();
    }

    /**
     * Throws JSONException for a missing track list or uri, IllegalArgumentException for an
     * unknown constant. Missing modes take the defaults.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", "");
        // An absent key takes the default. An unknown name makes valueOf throw
        // IllegalArgumentException, which read turns into IOException.
        p.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", p.playbackOrder.name()));
        p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // uri is required through getString; a track without a source is read as ASSET.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Source.valueOf(track.optString("source", AudioItem.Source.ASSET.name())));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            p.items.add(item);
        }
        // A saved index outside the list falls back to 0, or to -1 for an empty list. For example,
        // 5 with 3 tracks becomes 0, and a saved -1 with tracks also becomes 0.
        p.currentIndex = json.optInt("currentIndex", 0);
        if (!p.isValidIndex(p.currentIndex)) {
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
        }
        // The saved position is kept even when the index was reset.
        p.currentPosition = json.optInt("currentPosition", 0);
        return p;
    }

    /**
     * Builds a playlist from four parallel arrays (files, titles, descriptions, types). A screen
     * builds one at once with setResources (no network: "playlist" entries are left out, which the
     * screens never meet, as they take this path only when isExpandable is false) or with no
     * arrays at all (an empty playlist that carries the id, name and modes to the playlist
     * manager). A manager builds one with expand on its worker thread: each "playlist" entry's
     * .pls or .m3u list is fetched and its streams take its place.
     */
    public static class PlaylistExpander {

        /**
         * Used as both the connect and the read timeout for fetching one list.
         */
        private static final int TIMEOUT_MS = 10000;
        /**
         * The most bytes read from one list (64 KB), passed to readBody.
         */
        private static final int MAX_LIST_BYTES = 64 * 1024;

        private enum State { PENDING, RUNNING, FINISHED }

        /**
         * The playlist's id, "folder/name".
         */
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Becomes the playlist's name.
         */
        public String ownerName;
        public int currentIndex;
        public int currentPosition;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * True only after expand, so only a manager's build fetches lists.
         */
        private boolean fetchLists;
        /**
         * Volatile, so isPending and isRunning called on another thread see the building thread's
         * changes.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /**
         * For a screen; the context is not kept (setResources takes its own).
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * For a playlist manager: the key and owner name of the playlist being expanded.
         */
        public PlaylistExpander(String key, String ownerName) {
            this.key = key;
            this.ownerName = ownerName;
        }

        /**
         * Takes the tracks from four string-array resources; build then makes no network call.
         */
        public PlaylistExpander setResources(Context context, int files, int titles, int descriptions, int types) {
            // The four ids must name string-array resources; they are read at once, not at build
            // time.
            Resources res = context.getResources();
            addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
            fetchLists = false;
            return this;
        }

        /**
         * Takes the tracks from four parallel arrays; build then fetches each "playlist" entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            addTracks(files, titles, descriptions, types);
            fetchLists = true;
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Null arrays become empty, so build can bound its loops by array lengths without null
            // checks.
            this.files = files != null ? files : new String[0];
            this.titles = titles != null ? titles : new String[0];
            this.descriptions = descriptions != null ? descriptions : new String[0];
            this.types = types != null ? types : new String[0];
        }

        /**
         * Builds the playlist. An entry of an unknown type, or a "playlist" entry that cannot be
         * fetched, is left out; the rest still builds.
         *
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            // RUNNING is set before any work; the finally sets FINISHED even on a null return or
            // an exception.
            state = State.RUNNING;
            try {
                Playlist p = new Playlist();
                p.id = key;
                p.name = ownerName;
                // A key "podcasts/news" gives the folder "podcasts"; a key without '/' or a null
                // key gives "".
                int slash = key == null ? -1 : key.indexOf('/');
                p.folder = slash < 0 ? "" : key.substring(0, slash);
                p.playbackOrder = playbackOrder != null ? playbackOrder : PlaybackOrder.SEQUENTIAL;
                p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                // Only indexes present in both files and types are built; missing titles and
                // descriptions become "".
                for (int i = 0; i < files.length && i < types.length; i++) {
                    // Checked once per entry, so a fetch that is under way finishes before the
                    // build stops.
                    if (cancelled) {
                        return null;
                    }
                    if (files[i] == null || types[i] == null) {
                        continue;
                    }
                    String file = files[i].trim();
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    String type = types[i].trim().toLowerCase(Locale.US);
                    if (TYPE_ASSET.equals(type)) {
                        p.items.add(new AudioItem(file, title, description, AudioItem.Source.ASSET));
                    } else if (TYPE_REMOTE.equals(type)) {
                        p.items.add(new AudioItem(file, title, description, AudioItem.Source.REMOTE));
                    } else if (TYPE_STREAM.equals(type)) {
                        p.items.add(new AudioItem(file, title, description, AudioItem.Source.STREAM));
                    } else if (TYPE_PLAYLIST.equals(type) && fetchLists) {
                        // Unknown types, and "playlist" entries when not fetching, add nothing, so
                        // later tracks shift down. For example, asset, unknown, asset gives tracks
                        // at indexes 0 and 1.
                        p.items.addAll(fetchStreams(file, title, description));
                    }
                }
                if (cancelled) {
                    return null;
                }
                // currentIndex is checked against the built tracks, which can be fewer or more
                // than the entries. An index outside them falls back to 0, and the position stays
                // 0.
                if (p.isValidIndex(currentIndex)) {
                    p.currentIndex = currentIndex;
                    p.currentPosition = currentPosition;
                } else {
                    p.currentIndex = p.items.isEmpty() ? -1 : 0;
                }
                return p;
            } finally {
                state = State.FINISHED;
            }
        }

        /**
         * The streams of a .pls or .m3u list, as stream tracks; none when it cannot be fetched.
         */
        private List<AudioItem> fetchStreams(String listUrl, String title, String description) {
            List<AudioItem> streams = new ArrayList<>();
            HttpURLConnection connection = null;
            // Any IOException (including a malformed list URL), IllegalArgumentException or
            // ClassCastException from a non-HTTP connection clears streams, so a list gives all of
            // its streams or none.
            try {
                URL url = new URL(listUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Only 200 reads a body; any other code yields no streams.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return streams;
                }
                String body = readBody(connection.getInputStream(), MAX_LIST_BYTES);
                // Each entry is resolved against the list's own URL, so a relative entry points
                // next to the list.
                for (String[] entry : parseList(body)) {
                    // The entry's own title wins when it is non-empty; otherwise the resource
                    // title is used.
                    String streamTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                    try {
                        streams.add(new AudioItem(new URL(url, entry[0]).toString(), streamTitle, description,
                                AudioItem.Source.STREAM));
                    } catch (MalformedURLException e) {
                        // this entry is left out
                    }
                }
            } catch (IOException | IllegalArgumentException | ClassCastException e) {
                // left out; the rest of the list still builds
                streams.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return streams;
        }

        /**
         * Reads at most maxBytes (then closes in), so a URL that is a stream rather than a list or
         * a page still ends. ShoutcastInfoTask reads its status page with it too.
         */
        static String readBody(InputStream in, int maxBytes) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The cap is checked before each read, so up to maxBytes plus 4095 bytes can be
                // kept.
                while (bytes.size() < maxBytes && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * The {url, title} entries of a .pls ("[playlist]", FileN= and TitleN= lines) or .m3u
         * (URL lines, each after an optional "#EXTINF:length,title" line) list.
         */
        private static List<String[]> parseList(String body) {
            List<String[]> entries = new ArrayList<>();
            // Splits on any line ending: CRLF, CR or LF.
            String[] lines = body.split("\r\n|\r|\n");
            // A .pls is recognized by its first non-blank text; anything else is parsed as .m3u.
            if (body.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                TreeMap<Integer, String[]> numbered = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase(Locale.US);
                    // Keys are matched case-insensitively by prefix: "File2" gives field 0,
                    // "Title2" gives field 1, and "NumberOfEntries" or "Length1" is skipped.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field < 0) {
                        continue;
                    }
                    try {
                        // The rest of the key is the entry number; a bare "file" key leaves "" and
                        // throws, so it is skipped.
                        Integer number = Integer.valueOf(key.substring(field == 0 ? 4 : 5));
                        if (!numbered.containsKey(number)) {
                            numbered.put(number, new String[2]);
                        }
                        numbered.get(number)[field] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
                // The TreeMap yields entries in numeric order, so File2 comes before File10; a
                // number with only a title is dropped.
                for (String[] entry : numbered.values()) {
                    if (entry[0] != null && entry[0].length() > 0) {
                        entries.add(entry);
                    }
                }
            } else {
                String pendingTitle = null;
                for (String line : lines) {
                    line = line.trim();
                    // The title is everything after the first comma; without a comma the pending
                    // title is cleared.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A pending title is used by one URL line only; other lines starting with
                        // "#" and blank lines are skipped.
                        entries.add(new String[] {line, pendingTitle});
                        pendingTitle = null;
                    }
                }
            }
            return entries;
        }

        /**
         * Stops a build at the next entry; build then returns null. Any thread.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True until build starts.
         */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written. One object does
     * one read or one write.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Lets read and write change the volatile state only from the expected value, so a
         * CANCELLED set by another thread is not overwritten by FINISHED or FAILED.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, State.class, "state");

        /**
         * Another thread may set CANCELLED at any time; a read then stops.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was written, in ms since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * For reading.
         */
        public PlaylistFile() {
        }

        /**
         * For writing this playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files. Returns at once, leaving the state CANCELLED, when
         * cancelled before or during the read.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void read(Context context, String filename) throws IOException {
            // Only a PENDING object reads; a second call, or a call after a cancel, returns
            // without doing anything.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each chunk; returning leaves the state CANCELLED and the
                        // playlist and timestamp unchanged.
                        if (state == State.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // playlist and timestamp are set only after the whole file parses; a missing
                // "timestamp" throws JSONException and the read ends FAILED.
                Playlist read = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = read;
                // If a cancel came during parsing, this compareAndSet fails and the state stays
                // CANCELLED even though playlist is already set.
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also ends FAILED and
                // is rethrown.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist to the app's files (through a temporary file, so a failed write
         * leaves the old file whole) and sets timestamp to now. A write is not cancelled.
         */
        public void write(Context context, String filename) throws IOException {
            // Set without compareAndSet, so a write runs from any state, including CANCELLED.
            state = State.RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to write");
                }
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                // The temporary file lies in the same directory as the target, so the rename stays
                // inside one file system.
                String temporary = filename + ".tmp";
                OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                File target = context.getFileStreamPath(filename);
                // The old file is replaced only here, after the new content has been fully written
                // and closed.
                if (!context.getFileStreamPath(temporary).renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                // Matches the timestamp stored inside the file.
                timestamp = now;
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            } catch (JSONException e) {
                // Turned into IOException, so callers handle one exception type for every failed
                // write.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw new IOException("Cannot write " + filename, e);
            }
        }

        /**
         * The playlist read, or null before a successful read. The context is not needed.
         */
        public Playlist toPlaylist(Context context) {
            // Also returns the playlist given to the writing constructor.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}

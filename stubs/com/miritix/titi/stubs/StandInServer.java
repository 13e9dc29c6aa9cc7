// Stand-in for the servers that cannot be had here (a Shoutcast server and the hosts of remote files and playlists), started by hand or by a test, on localhost only.
package com.miritix.titi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on 127.0.0.1 only:
 * /files/NAME (the files of stubs/files/), /lists/NAME.pls and /lists/NAME.m3u (lists of this server's two streams),
 * /stream and /stream2 (radio.mp3 looped endlessly at its own bit rate) and /7.html (the Shoutcast status of the streams).
 * Run it with {@code java stubs/com/miritix/titi/stubs/StandInServer.java [port]} from the project folder.
 * Settings (system properties): standin.port (8765), standin.files (stubs/files), standin.maxListeners (100).
 */
public final class StandInServer {
    static final String STREAM_FILE = "radio.mp3";
    static final String STREAM_NAME = "Live radio";

    private final HttpServer server;
    private final ExecutorService threads;
    private final File filesDir;
    private final int maxListeners = Integer.getInteger("standin.maxListeners", 100);
    private final byte[] streamAudio;   // the looped file without its ID3 tag, or null when there is no source
    private final int bitrate;          // kbit/s, from the first frame header of the looped file
    private final String songTitle;     // "artist - title", from the looped file's ID3 tag

    private int listeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();

    private StandInServer(int port) throws IOException {
        filesDir = new File(System.getProperty("standin.files", "stubs/files"));
        File source = new File(filesDir, STREAM_FILE);
        byte[] bytes = source.isFile() ? Files.readAllBytes(source.toPath()) : null;
        int audioStart = bytes == null ? 0 : id3End(bytes);
        streamAudio = bytes == null ? null : Arrays.copyOfRange(bytes, audioStart, bytes.length);
        bitrate = bytes == null ? 0 : frameBitrate(bytes, audioStart);
        songTitle = bytes == null ? "" : id3Text(bytes, "TPE1") + " - " + id3Text(bytes, "TIT2");
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8765);
        StandInServer s = start(port);
        System.out.println("Stand-in server on http://localhost:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String base = "http://localhost:" + port();
            if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && !path.contains("..")) {
                File f = new File(filesDir, path.substring(7));
                if (f.isFile()) {
                    send(ex, 200, "audio/mpeg", Files.readAllBytes(f.toPath()));
                    return;
                }
            } else if (path.startsWith("/lists/") && path.endsWith(".pls")) {
                String name = path.substring(7, path.length() - 4);
                String pls = "[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + base + "/stream\nTitle1=" + name + " - " + STREAM_NAME + "\nLength1=-1\n"
                        + "File2=" + base + "/stream2\nTitle2=" + name + " - " + STREAM_NAME + " 2\nLength2=-1\n"
                        + "Version=2\n";
                send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.startsWith("/lists/") && path.endsWith(".m3u")) {
                String name = path.substring(7, path.length() - 4);
                String m3u = "#EXTM3U\n"
                        + "#EXTINF:-1," + name + " - " + STREAM_NAME + "\n" + base + "/stream\n"
                        + "#EXTINF:-1," + name + " - " + STREAM_NAME + " 2\n" + base + "/stream2\n";
                send(ex, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    status = listeners + "," + (streamAudio != null ? 1 : 0) + "," + peakListeners + "," + maxListeners
                            + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
                }
                send(ex, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            } else if ((path.equals("/stream") || path.equals("/stream2")) && streamAudio != null) {
                stream(ex, path.equals("/stream") ? STREAM_NAME : STREAM_NAME + " 2");
                return;
            }
            send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** Sends the looped audio at about its own bit rate until the client goes; counts it as a listener meanwhile. */
    private void stream(HttpExchange ex, String name) throws IOException {
        // The Icy-MetaData request header is ignored, so no icy-metaint header is sent and no song
        // titles are mixed into the audio. A Shoutcast server does both when a client asks for
        // metadata.
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", name);
        ex.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this) {
            if (listeners >= maxListeners) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress());
        }
        try {
            // Length 0 makes HttpServer send the body in chunked transfer encoding. A Shoutcast
            // server instead writes the raw stream without any length until the connection closes.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int chunk = Math.max(1, (bitrate > 0 ? bitrate : 128) * 1000 / 8 / 10);   // a tenth of a second
            for (int pos = 0; ; pos = (pos + chunk) % streamAudio.length) {
                out.write(streamAudio, pos, Math.min(chunk, streamAudio.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** Offset of the first byte after the ID3v2 tag at the start, or 0 when there is none. */
    private static int id3End(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return 0;
        return 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
    }

    /** The text of an ID3v2.3 text frame (TIT2, TPE1...), or "" when it is missing. */
    private static String id3Text(byte[] b, String id) {
        Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int end = id3End(b);
        for (int p = 10; p + 10 <= end && b[p] != 0; ) {
            int size = (b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff);
            if (new String(b, p, 4, StandardCharsets.ISO_8859_1).equals(id) && size > 1 && b[p + 10] < encodings.length) {
                return new String(b, p + 11, size - 1, encodings[b[p + 10]]).replace("\0", "");
            }
            p += 10 + size;
        }
        return "";
    }

    /** The bit rate in kbit/s of the MPEG layer III frame that starts at offset p, or 0. */
    private static int frameBitrate(byte[] b, int p) {
        if (p + 3 > b.length || (b[p] & 0xff) != 0xff || (b[p + 1] & 0xe0) != 0xe0 || ((b[p + 1] >> 1) & 3) != 1) return 0;
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        int index = (b[p + 2] >> 4) & 0xf;
        return ((b[p + 1] >> 3) & 3) == 3 ? mpeg1[index] : mpeg2[index];
    }
}

/*
 * Runs a started service that queues HTTP downloads on one worker thread and reports each one
 * through local broadcasts. onStartCommand runs on the main thread. It either cancels matching
 * entries of the downloads list or adds a Download and submits it to the worker. The worker's
 * download method streams into a .part file, renames it and sends the final broadcast, then posts
 * back to the main thread to drop the entry and stop the service once the list is empty. Each
 * Download's cancelled flag and connection are the only state the two threads share.
 */
package com.miritix.titi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on a worker thread. The file is
 * written as TO_PATH.part and renamed when complete; a TO_PATH that exists already is kept unless
 * OVERWRITE. Responses whose type is in UNACCEPTABLE_MIME_TYPES are refused. Local broadcasts
 * (each with FROM_URI and AUDIO_CACHE_FILENAME): DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES, longs; TOTAL_BYTES is -1 when unknown), DOWNLOADED (TO_PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), CANCELLED, ERROR (ERROR_MESSAGE). Action CANCEL, handled at once on the main
 * thread, cancels the queued or running downloads of FROM_URI started no later than its TIMESTAMP.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.miritix.titi.extra.";
    /**
     * The minimum gap between PROGRESS broadcasts, so a fast download sends about two a second
     * rather than one per 16 KB read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** One requested download; cancelled and connection are shared with the worker. */
    private static final class Download {
        Intent request;
        String uri;
        String path;
        String cacheFileName;
        long timestamp;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
    }

    private final List<Download> downloads = new LinkedList<>(); // queued and running, main thread only
    /**
     * A single thread, so downloads run in the order they were started and never write two files
     * at once.
     */
    private ExecutorService worker;
    private Handler mainHandler;
    /**
     * stopSelf(lastStartId) does nothing if a later start has come in since, so a request that
     * arrives while the service is stopping is not lost.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // There is nothing to do for a null intent; the service stops if no download is pending.
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.miritix.titi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP defaults to Long.MAX_VALUE, so it covers every queued or
            // running download of that URI.
            cancel(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            stopIfIdle();
            return START_NOT_STICKY;
        }

        final Download d = new Download();
        d.request = intent;
        d.uri = uri;
        d.path = intent.getStringExtra(EXTRA + "TO_PATH");
        d.cacheFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        // A request without TIMESTAMP is stamped with the current time, which a later CANCEL
        // compares against its own timestamp.
        d.timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // A rejected request gets its ERROR broadcast here and is never added to the list or given
        // to the worker.
        if (d.uri == null || d.uri.length() == 0 || d.path == null || d.path.length() == 0) {
            sendBroadcast(d, "ERROR", "No URI or path to download");
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // The entry is added on the main thread before the task is submitted, so a CANCEL that
        // arrives before the worker starts still finds it.
        downloads.add(d);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(d);
                } finally {
                    // Removal is posted to the main thread because only that thread touches
                    // downloads. The finally makes the removal happen even if download throws an
                    // unchecked exception.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloads.remove(d);
                            stopIfIdle();
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every download, queued or running, is flagged and disconnected before the list is
        // dropped.
        for (Download d : downloads) cancelDownload(d);
        downloads.clear();
        worker.shutdown(); // queued downloads still run, see their flag and report CANCELLED
        super.onDestroy();
    }

    private void cancel(String uri, long timestamp) {
        // A CANCEL without FROM_URI matches nothing.
        if (uri == null) return;
        for (Download d : downloads) {
            // For example, two downloads of one URI stamped 100 and 200 and a CANCEL stamped 150:
            // only the first is cancelled, so the newer request survives. Downloads that are
            // already cancelled are skipped.
            if (uri.equals(d.uri) && d.timestamp <= timestamp && !d.cancelled) {
                cancelDownload(d);
            }
        }
    }

    /** The worker sees the flag between reads; dropping the connection ends a read that waits. */
    private void cancelDownload(Download d) {
        d.cancelled = true;
        // The field is read once into a local because the worker may clear it at any moment.
        HttpURLConnection c = d.connection;
        if (c != null) c.disconnect();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) stopSelf(lastStartId);
    }

    /** Runs on the worker; ends with exactly one of DOWNLOADED, CANCELLED or ERROR. */
    private void download(Download d) {
        File target = new File(d.path);
        File part = new File(d.path + ".part");
        String error = "Download failed: " + d.uri;
        boolean done = false;
        try {
            // A download cancelled while it was queued reports CANCELLED without touching the
            // network.
            if (d.cancelled) return;
            // An existing target without OVERWRITE counts as done and still reports DOWNLOADED.
            if (target.exists() && !d.request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                done = true;
                return;
            }
            File dir = target.getParentFile();
            if (dir != null) dir.mkdirs();
            HttpURLConnection c = (HttpURLConnection) new URL(d.uri).openConnection();
            // The connection is published before connecting, so cancelDownload can drop a blocked
            // getResponseCode or read.
            d.connection = c;
            try {
                // Checked again after publishing, because a cancel that ran just before this point
                // found no connection to drop.
                if (d.cancelled) return;
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                String accept = d.request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) c.setRequestProperty("Accept", accept);
                int code = c.getResponseCode();
                // Any code outside 200 to 299 ends with ERROR and a message such as "HTTP 404: "
                // followed by the URI.
                if (code < 200 || code >= 300) {
                    error = "HTTP " + code + ": " + d.uri;
                    return;
                }
                String type = c.getContentType();
                // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
                // case-insensitively, with each trimmed entry.
                type = (type != null) ? type.split(";")[0].trim() : "";
                ArrayList<String> refused = d.request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String r : refused) {
                        if (r != null && r.trim().equalsIgnoreCase(type)) {
                            error = "Unacceptable type " + type + ": " + d.uri;
                            return;
                        }
                    }
                }
                // A missing or unparsable Content-Length leaves total at -1, which PROGRESS passes
                // on as unknown.
                long total = -1;
                try {
                    String length = c.getHeaderField("Content-Length");
                    if (length != null) total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }

                sendBroadcast(d, "DOWNLOADING");
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    long lastProgress = System.currentTimeMillis();
                    int n;
                    // The flag is checked before each read. A read that is blocked when the
                    // connection drops ends with an exception or end of stream; either way the set
                    // flag makes the outcome CANCELLED.
                    while (!d.cancelled && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = System.currentTimeMillis();
                        // The interval is measured from the start, so the first PROGRESS comes
                        // after at least 500 ms of reading.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            progress(d, bytes, total);
                        }
                    }
                    // A last PROGRESS with the full byte count, so listeners see the final total
                    // even when the last interval was short.
                    if (!d.cancelled) progress(d, bytes, total);
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                // Runs on every path, so after this point cancelDownload can no longer reach a
                // finished connection.
                c.disconnect();
                d.connection = null;
            }
            // A cancel that arrived after the last read still wins over the rename.
            if (d.cancelled) return;
            // The old target (the OVERWRITE case) is removed before the rename; if either step
            // fails the result is "Cannot write".
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                error = "Cannot write " + d.path;
                return;
            }
            done = true;
        } catch (IOException e) {
            // A null exception message keeps the default "Download failed: " text.
            if (e.getMessage() != null) error = e.getMessage();
        } finally {
            // Always removes any partial file; after a successful rename it no longer exists. The
            // outcome is checked as done first, then cancelled, so a cancel that comes after
            // completion still reports DOWNLOADED.
            part.delete();
            if (done) {
                downloaded(d);
            } else if (d.cancelled) {
                sendBroadcast(d, "CANCELLED");
            } else {
                sendBroadcast(d, "ERROR", error);
            }
        }
    }

    /**
     * Called on the worker thread; LocalBroadcastManager delivers the broadcast to receivers on
     * the main thread.
     */
    private void progress(Download d, long bytes, long total) {
        Intent intent = broadcast(d, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void downloaded(Download d) {
        Intent intent = broadcast(d, "DOWNLOADED");
        // AUTOPLAY is copied from the request and defaults to false; AUTOPLAY_INTENT is added only
        // when the request carried one.
        intent.putExtra(EXTRA + "AUTOPLAY", d.request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = d.request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBroadcast(Download d, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(d, what));
    }

    private void sendBroadcast(Download d, String what, String message) {
        Intent intent = broadcast(d, what);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent broadcast(Download d, String what) {
        // The action is the prefix plus the event name, such as the prefix plus "PROGRESS". Every
        // broadcast carries the request's URI, path, cache file name and timestamp, so receivers
        // can tell which request it belongs to.
        Intent intent = new Intent("com.miritix.titi.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", d.uri);
        intent.putExtra(EXTRA + "TO_PATH", d.path);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", d.cacheFileName);
        intent.putExtra(EXTRA + "TIMESTAMP", d.timestamp);
        return intent;
    }
}

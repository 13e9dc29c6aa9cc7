/*
 * doInBackground returns either StreamMetadata or one of three Integer codes, and onPostExecute
 * branches on the runtime type, so the two must stay in step. The page is requested with a browser
 * user agent, read up to a size cap and handed to StreamMetadata.parse. streamUri is saved for the
 * error report.
 */
package com.miritix.titi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a stream's Shoutcast status page, scheme://host:port/7.html for a stream at
 * scheme://host:port/..., into StreamMetadata. A failure gives onError(streamUri, code), -1 not a
 * status page, -2 no connection, -3 fields unreadable, then onTrackInfoLoaded(StreamMetadata.empty()).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int NO_CONNECTION = -2;
    private static final int FIELDS_UNREADABLE = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a line; more than this is some other page, or a stream. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackInfoTask.Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute, so each task instance handles one URI.
     */
    private String streamUri;

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        streamUri = uris[0];
        URL page;
        try {
            URL stream = new URL(streamUri);
            // Keeps protocol, host and port and drops path and query. Example: a stream on host h,
            // port 8000, path /live gives h:8000/7.html; with no port, getPort is -1, and the new
            // URL uses the protocol's default port.
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            // A URI the URL class cannot parse is reported as a page that is not a status page.
            return NOT_A_STATUS_PAGE;
        }
        String body;
        try {
            HttpURLConnection http = (HttpURLConnection) page.openConnection();
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself, not the page, to clients other than browsers.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any non-200 answer counts as no status page, not as a connection failure.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return NOT_A_STATUS_PAGE;
                }
                // MAX_PAGE_BYTES bounds what readBody is asked to take from a server that answers
                // with something other than the page.
                body = Playlist.PlaylistExpander.readBody(http.getInputStream(), MAX_PAGE_BYTES);
            } finally {
                // Disconnects on every path, including the non-200 return and read errors.
                http.disconnect();
            }
        } catch (IOException e) {
            return NO_CONNECTION;
        }
        try {
            StreamMetadata metadata = StreamMetadata.parse(body);
            // null from parse means the body was not in status-page form.
            if (metadata == null) {
                return NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (NumberFormatException e) {
            return FIELDS_UNREADABLE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            listener.onTrackInfoLoaded((StreamMetadata) result);
        } else {
            // The Integer cast holds because doInBackground returns nothing but StreamMetadata or
            // one of the three codes.
            listener.onError(streamUri, (Integer) result);
            // Sent after each error too, so every run ends in exactly one onTrackInfoLoaded call.
            listener.onTrackInfoLoaded(StreamMetadata.empty());
        }
    }
}

/*
 * Runs a MediaMetadataRetriever in doInBackground on the first URI given to execute, through
 * TrackInfoTask's readTags and release. onPostExecute passes the tags, or null on failure, to the
 * listener.
 */
package com.miritix.titi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file on a server, from its URI. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private final TrackMetadataListener listener;

    public RemoteTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // no connection, or not a file the retriever can read
            return null;
        } finally {
            // Released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        // A failed read arrives here as null, so the listener must accept null metadata.
        listener.onTrackMetadata((TrackMetadata) tags);
    }
}

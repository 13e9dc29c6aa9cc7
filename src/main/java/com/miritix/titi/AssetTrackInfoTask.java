/*
 * Background task that opens a bundled audio file through its descriptor, reads its tags with
 * MediaMetadataRetriever and hands the result, or null when reading fails, to a
 * TrackMetadataListener on the main thread.
 */
package com.miritix.titi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled file, from its asset file descriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackMetadataListener listener;

    public AssetTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick this asset's bytes out of the package file, because
            // an asset descriptor can point into a file that other assets share.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // not a file the retriever can read
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including after a
            // read failure.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        listener.onTrackMetadata((TrackMetadata) tags);
    }
}

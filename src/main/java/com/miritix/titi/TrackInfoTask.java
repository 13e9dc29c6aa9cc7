/*
 * Base for background look-ups of track details. Subclasses choose the parameter type, and the
 * result type is left as Object. Stream status reaches a Listener, while the static helpers read a
 * file's tags from a MediaMetadataRetriever and then release the retriever.
 */
package com.miritix.titi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info look-up, held by a screen while its progress dialog shows and cancelled with it.
 * Results reach the listener on the main thread; a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives a stream's status. On failure onError comes first, with -1 (not a status page),
     * -2 (no connection) or -3 (fields unreadable), then onTrackInfoLoaded(StreamMetadata.empty()).
     */
    public interface Listener {
        void onTrackInfoLoaded(StreamMetadata metadata);

        void onError(String uri, int code);
    }

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata tags = new TrackMetadata();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // null is returned only when all four tags are missing. If any one tag is present, the
        // object is returned and the missing tags stay null.
        if (tags.title == null && tags.artist == null && tags.album == null && tags.year == null) {
            return null;
        }
        return tags;
    }

    /**
     * Releases the retriever and swallows the IOException that release() declares, so callers need
     * no try block of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}

/*
 * Callback through which a tag look-up hands back its TrackMetadata.
 */
package com.miritix.titi;

/** Receives a file's tags on the main thread: null when none can be read. */
public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}

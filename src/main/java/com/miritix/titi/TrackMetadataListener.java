// SKELETON
package com.miritix.titi;
public interface TrackMetadataListener { void onTrackMetadata(TrackMetadata m); }

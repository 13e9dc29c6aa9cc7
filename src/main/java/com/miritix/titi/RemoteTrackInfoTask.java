// SKELETON
package com.miritix.titi;
public class RemoteTrackInfoTask extends TrackInfoTask<String> { public RemoteTrackInfoTask(TrackMetadataListener l){} protected Object doInBackground(String... s){return null;} }

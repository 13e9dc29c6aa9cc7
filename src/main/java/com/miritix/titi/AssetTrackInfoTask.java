// SKELETON
package com.miritix.titi;
import android.content.res.AssetFileDescriptor;
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> { public AssetTrackInfoTask(TrackMetadataListener l){} protected Object doInBackground(AssetFileDescriptor... s){return null;} }

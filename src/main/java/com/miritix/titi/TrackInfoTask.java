// SKELETON
package com.miritix.titi;
public abstract class TrackInfoTask<P> extends android.os.AsyncTask<P, Void, Object> {
  public interface Listener { void onTrackInfoLoaded(StreamMetadata m); void onError(String uri, int code); }
}

// SKELETON
package com.miritix.titi;
public class AudioCacheLoader extends android.app.Service {
  public android.os.IBinder onBind(android.content.Intent i){return null;}
}

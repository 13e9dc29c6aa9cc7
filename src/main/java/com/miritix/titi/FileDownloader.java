// SKELETON
package com.miritix.titi;
public class FileDownloader extends android.app.Service {
  public android.os.IBinder onBind(android.content.Intent i){return null;}
}

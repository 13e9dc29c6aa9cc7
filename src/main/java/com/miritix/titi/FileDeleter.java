// SKELETON
package com.miritix.titi;
public class FileDeleter extends android.os.AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback { void onDeleted(boolean result); }
  public FileDeleter(DeleteCallback cb){}
  protected Boolean doInBackground(String... paths){return null;}
}

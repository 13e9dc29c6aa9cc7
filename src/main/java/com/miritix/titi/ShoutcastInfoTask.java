// SKELETON
package com.miritix.titi;
public class ShoutcastInfoTask extends TrackInfoTask<String> { public ShoutcastInfoTask(TrackInfoTask.Listener l){} protected Object doInBackground(String... s){return null;} }

// SKELETON
package com.miritix.titi;
import android.app.Service; import android.content.Intent; import android.os.IBinder;
public class AudioService extends Service {
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }
  public int startPosition;
  public static void onPlaylistLoaded(Playlist p){}
  public static void onPlaylistExpanded(Playlist oldPlaylist){}
  public IBinder onBind(Intent i){return null;}
  public PlaybackState getPlaybackState(){return null;} public Playlist getPlaylist(){return null;} public void setPlaylist(Playlist p){}
  public void setAutoStart(boolean b){} public void setRepeatMode(Playlist.RepeatMode m){} public Playlist.RepeatMode getRepeatMode(){return null;}
  public Playlist.PlaybackOrder getShuffleMode(){return null;} public int getPosition(){return 0;} public boolean isPlaying(){return false;}
  public boolean isPaused(){return false;} public boolean isStopped(){return false;} public boolean isStreaming(){return false;}
  public boolean hasCurrentTrack(){return false;} public int getDuration(){return 0;} public String getCurrentTitle(){return null;}
  public AudioItem getCurrentItem(){return null;} public void seekTo(int p){}
  public String getPlayAction(){return null;} public String getPauseAction(){return null;} public String getStopAction(){return null;}
  public String getNextAction(){return null;} public String getPreviousAction(){return null;}
}

// SKELETON
package com.miritix.titi;
import android.os.*;
public class AudioItem implements Parcelable {
  public static class Source { public boolean isStream(){return false;} }
  public String title, artist, album, year, uri, description; public Source source;
  public boolean hasLink(){return false;} public boolean isCacheable(){return false;} public boolean isAsset(){return false;}
  public boolean isSameAs(AudioItem o){return false;} public static boolean isSameTrack(AudioItem a, AudioItem b){return false;}
  public static AudioItem empty(){return null;}
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    public AudioItem createFromParcel(Parcel p){return null;} public AudioItem[] newArray(int n){return new AudioItem[n];} };
  public int describeContents(){return 0;} public void writeToParcel(Parcel p,int f){}
}

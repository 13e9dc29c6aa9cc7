// SKELETON
package com.miritix.titi;
import android.content.Context; import android.view.*; import android.support.v7.widget.RecyclerView;
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public interface TrackSelectListener { void onTrackSelected(int index); }
  public interface TrackContextMenuListener { void onTrackContextMenu(ContextMenu menu, int index); }
  public PlaylistAdapter(Context c, TrackSelectListener s, TrackContextMenuListener m, Playlist p, int layoutId){}
  public void setPlaylist(Playlist p){}
  public AudioItem getItem(int i){return null;}
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup g,int t){return null;}
  public void onBindViewHolder(RecyclerView.ViewHolder h,int p){}
  public int getItemCount(){return 0;}
}

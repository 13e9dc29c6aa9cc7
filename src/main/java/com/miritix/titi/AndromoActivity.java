// SKELETON
package com.miritix.titi;
import android.app.Activity; import android.view.*;
public abstract class AndromoActivity extends android.support.v7.app.AppCompatActivity {
  public static class ParentChecker { public boolean isReachable(Activity a, String s){return true;} }
  protected void onToolbarSwatchReady(int swatchColor, int textColor){}
  protected boolean isToolbarEnabled(){return false;}
  protected boolean isParentReachable(){return false;}
  protected String getActivityTitleForAnalytics(){return null;}
  protected String getActivityTypeForAnalytics(){return null;}
  public String[] getParentClassNamesArray(){return null;}
  protected void setContentView(){}
  protected boolean isDetailActivity(){return false;}
  protected boolean getHandleCustomWindowColor(){return false;}
  public void onDelayedAdLoad(){}
  protected boolean onCreateOptionsMenu(MenuInflater i, Menu m, boolean b){return true;}
  protected void setToolbarTitle(int res){}
}

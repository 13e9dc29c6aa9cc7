// SKELETON
package com.miritix.titi;
import android.content.Context;
public class ThemeUtils { public static int getThemeColor(Context c,int attr){return 0;} public static int getThemeResourceId(Context c,int attr){return 0;}
 public static Context getThemedContext(Context c,int theme){return c;} public static int getPrimaryTextColor(Context c){return 0;} public static int getSecondaryTextColor(Context c,int fallback){return 0;} }

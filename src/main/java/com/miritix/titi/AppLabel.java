// SKELETON
package com.miritix.titi;
import android.content.Context;
public class AppLabel { public static int getDefaultId(Context c){return 0;} public static String getText(Context c,int id){return null;} }

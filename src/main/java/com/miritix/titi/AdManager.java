// SKELETON
package com.miritix.titi;
public class AdManager { public static void loadContentAd(android.app.Activity a, android.widget.LinearLayout l){} public static void refresh(){} }

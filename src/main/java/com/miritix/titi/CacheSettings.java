// SKELETON
package com.miritix.titi;
public class CacheSettings { public static boolean isKeepOffline(){return false;} public static boolean isResumeQueued(){return false;} public static boolean isCacheAvailable(){return false;} }

// SKELETON
package com.miritix.titi;
public class PodcastPreferences { public static PlayerMode getPlayerMode(android.content.Context c){return null;} }

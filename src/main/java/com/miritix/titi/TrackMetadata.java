// SKELETON
package com.miritix.titi;
public class TrackMetadata { public String title, artist, album, year; }

/*
 * Lists the ways the player gets a track; STREAM is the only one.
 */
package com.miritix.titi;

/** How the player gets a track; the name is what PodcastPreferences stores. */
public enum PlayerMode {
    STREAM
}

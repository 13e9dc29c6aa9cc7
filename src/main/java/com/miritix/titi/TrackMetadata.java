/*
 * Plain holder of four tag strings, filled one field at a time by TrackInfoTask.readTags.
 */
package com.miritix.titi;

/** A file's tags; a field is null when the file does not have that tag. */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}

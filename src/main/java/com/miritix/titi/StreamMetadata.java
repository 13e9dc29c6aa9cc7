/*
 * Turns the body of a stream server's status page into listener counts, bitrate, an up flag and a
 * song title. parse builds a new instance from one body, and empty() hands out a single shared
 * instance that stands for no known status. parse sets the public fields directly, so no setters
 * are involved.
 */
package com.miritix.titi;

import java.util.Locale;

/**
 * The status of a Shoutcast stream, as its 7.html page gives it.
 */
public class StreamMetadata {

    /**
     * This instance has zero counts and an empty title. It is shared and its fields are public, so
     * a write to it would be seen by every caller of empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /**
     * Non-zero when the stream is up (STREAMSTATUS).
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * kbit/s.
     */
    public int bitrate;
    private String songTitle = "";

    public StreamMetadata() {
    }

    /**
     * The one shared instance for "no metadata"; callers compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html body:
     * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
     * The song title is everything after the sixth comma and may itself contain commas.
     *
     * @return the metadata, or null when the body is not a status page (no {@code <body>} part, or
     *         no comma in it)
     * @throws NumberFormatException when it looks like a status page but its fields cannot be read
     *                               (fewer than seven, or a count that is not a number)
     */
    public static StreamMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        // The lowercased copy is only used to find the tags without regard to case. The text
        // itself is cut from the original body, so the song title keeps its case.
        String lower = body.toLowerCase(Locale.US);
        int open = lower.indexOf("<body");
        // start is the '>' that closes the body tag, so a tag with attributes such as "<body
        // bgcolor=x>" still works. With no "<body" at all, start is -1 and the search for
        // "</body>" begins at index 0.
        int start = open < 0 ? -1 : lower.indexOf('>', open);
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // Example: "<html><body>3,1,5,100,2,128,Artist - A, B</body></html>" gives the text
        // "3,1,5,100,2,128,Artist - A, B".
        String text = body.substring(start + 1, end).trim();
        // A body with no comma, such as a plain message page, is reported as not a status page
        // rather than as a page with unreadable fields.
        if (text.indexOf(',') < 0) {
            return null;
        }
        // The limit of 7 keeps later commas inside the last field. In the example, fields[6] is
        // "Artist - A, B" and fields[0] is "3".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("7.html has " + fields.length + " fields");
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}

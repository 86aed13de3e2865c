/*
 * Holds three tag strings exactly as the constructor receives them, nulls included.
 */
package com.velsafen.ro9ya_char3iya;

/** The tags of a track. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

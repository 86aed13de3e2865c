/*
 * Holds the values of a stream's status page in fields the package writes directly. One shared
 * instance stands for no page.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * What a live stream's status page says: whether the stream is on the air, its listeners,
 * bitrate and the song now playing.
 */
public class Track {
    /**
     * Every caller of empty() gets this same object, so a write to its public fields would show
     * through for all of them.
     */
    private static final Track EMPTY = new Track();

    /** 1 while the stream is on the air, 0 when it is off. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The track that stands for no status page; compared by identity. */
    public static Track empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

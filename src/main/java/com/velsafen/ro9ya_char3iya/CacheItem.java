/*
 * Holds one track's cache state in public, mutable fields, with a shared default record for
 * unknown tracks.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * The cache's record of one track: whether its file is downloaded, the file's name, the
 * download or playback status and the playback progress.
 */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    /**
     * A single shared instance: a caller that changes the fields of empty() changes them for every
     * later caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean isCached;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /** The record of a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

/*
 * Declares the callback through which cache status changes are reported, keyed by track.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * Something that follows the audio cache's events.
 */
public interface CacheEventListener {

    /** Told of each change of a track's cache status. */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}

/*
 * Has a single method, so a lambda can serve as the listener.
 */
package com.velsafen.ro9ya_char3iya;

/** Gets a track's tags, or null when there are none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Names each stage of loading, expanding and saving a playlist, with its running, done, error and
 * cancelled values.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * What the playlist manager last did with the playlist file, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

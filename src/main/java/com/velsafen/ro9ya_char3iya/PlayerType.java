/*
 * Names the player kinds; STREAM is the only one.
 */
package com.velsafen.ro9ya_char3iya;

/** How tracks are played: streamed (or played from the cache) by AudioService. */
enum PlayerType {
    STREAM
}

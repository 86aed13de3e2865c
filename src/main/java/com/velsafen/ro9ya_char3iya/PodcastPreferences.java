/*
 * Reads the stored player type, STREAM when none is saved; a stored name that matches no
 * PlayerType constant makes valueOf throw.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.velsafen.ro9ya_char3iya.PodcastPreferences", 0)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

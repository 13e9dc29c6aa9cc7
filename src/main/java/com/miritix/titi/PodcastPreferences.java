/*
 * Reads the player mode by comparing the stored string with each PlayerMode name. A missing key,
 * or a name that no constant has any more, gives STREAM instead of throwing as valueOf would.
 */
package com.miritix.titi;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {

    private static final String KEY_PLAYER_MODE = "player_mode";

    /** The stored player mode; STREAM when none, or an unknown one, is stored. */
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        for (PlayerMode mode : PlayerMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlayerMode.STREAM;
    }
}

/*
 * Maps the stored string back to a PlayerType by its exact name, so only strings written from a
 * constant's name() can be read back.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    /**
     * @return the player type stored under "PLAYER_TYPE", STREAM when none is stored
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

package com.fenridor.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /**
     * The player type stored by name in the default preferences, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());

        return PlayerType.valueOf(name);
    }
}

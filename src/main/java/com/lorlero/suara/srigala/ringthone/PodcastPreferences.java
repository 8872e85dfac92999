package com.lorlero.suara.srigala.ringthone;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    /** The player type saved in the default preferences, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

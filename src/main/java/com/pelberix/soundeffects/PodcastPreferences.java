package com.pelberix.soundeffects;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player preferences, kept in the default shared preferences. */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The saved player type, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings. */
public final class PodcastPreferences
{
    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /** The player type chosen in the default preferences; STREAM when none or an unknown one is stored. */
    static PlayerType getPlayerType(final Context context)
    {
        // The type is stored by name. A loop is used rather than valueOf, so an unknown or removed
        // name gives STREAM instead of throwing.
        final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        for (final PlayerType type : PlayerType.values())
        {
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}

package com.pelberix.soundeffects;

import android.content.Context;

/**
 * Names the station (the sound collection this app plays) for the share text when no track gives
 * one; the names are R.array.station_names.
 */
public final class StationNames {
    private StationNames() {
    }

    /** Index of the station this app presents itself as: the first name. */
    public static int getDefaultId(Context context) {
        return 0;
    }

    /** The station's name, or the app's name for an index outside the list. */
    public static String getName(Context context, int index) {
        final String[] names = context.getResources().getStringArray(R.array.station_names);
        if (index >= 0 && index < names.length) {
            return names[index];
        }
        return context.getString(R.string.app_name);
    }
}

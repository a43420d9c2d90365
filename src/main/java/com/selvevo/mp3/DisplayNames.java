package com.selvevo.mp3;

import android.content.Context;

/**
 * Names shown for the station, e.g. in a share text that has no track to name.
 */
public class DisplayNames {
    /** The station is the app itself: its name resource. */
    public static int getDefaultStationId(Context context) {
        // The context is not used; every caller gets the same id.
        return R.string.app_name;
    }

    /**
     * stationId must be a string resource id, such as the one getDefaultStationId returns.
     */
    public static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}

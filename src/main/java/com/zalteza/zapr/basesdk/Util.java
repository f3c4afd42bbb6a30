/*
 * Persists one location fix in the private preferences file zapr_location and rebuilds it on read.
 * SharedPreferences has no double type, so the doubles are stored as their raw long bits and
 * round-trip exactly. Writes use apply, which returns at once and writes to disk in the
 * background.
 */
package com.zalteza.zapr.basesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalteza.zapr.basesdk.model.LocationValue;

/**
 * Keeps the last location in SharedPreferences, so that it outlives the process.
 */
public class Util {

    private static final String PREFS_NAME = "zapr_location";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_TIME = "time";

    public static void saveLocation(Context context, LocationValue locationValue) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LATITUDE, Double.doubleToRawLongBits(locationValue.getLatitude()))
                .putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(locationValue.getLongitude()))
                .putLong(KEY_TIME, locationValue.getTime())
                .apply();
    }

    /**
     * Returns null when no location was saved.
     */
    public static LocationValue getLocationFromCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The time key marks presence: saveLocation always writes all three keys, so without time
        // nothing was saved.
        if (!prefs.contains(KEY_TIME)) {
            return null;
        }
        return new LocationValue(Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, 0)),
                Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, 0)), prefs.getLong(KEY_TIME, 0));
    }
}

/*
 * Immutable holder for one location fix: latitude, longitude and time are set only by the
 * constructor and read through getters, with no range checks.
 */
package com.zalteza.zapr.basesdk.model;

/**
 * A location fix: latitude and longitude in degrees, and its time in ms since the epoch.
 */
public class LocationValue {

    private double latitude;
    private double longitude;
    private long time;

    public LocationValue(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }
}

/*
 * Stand-in for the Play services class of the same name (see GoogleApiClient): the interval that
 * LocationServices hands on to LocationManager's GPS provider (so always high accuracy), and the
 * setters LocationService calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}

package com.miverel.esafeme.loneworker.pti;

/**
 * One geofence area: type 1 (alarm on entry) or 2 (alarm on exit), centre in degrees and radius in
 * meters. A radius of 0 leaves the area unused.
 */
public class Area {

    private int mType = 1;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private int mRadius = 0;

    public Area() {
    }

    public Area(int type, double latitude, double longitude, int radius) {
        mType = type;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public int getType() {
        return mType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getRadius() {
        return mRadius;
    }
}

/*
 * Holds the two tracking intervals, in seconds and metres, read by Tracking. Both default to 0,
 * which Tracking treats as disabled, and the setters accept any value.
 */
package com.miverel.esafeme.loneworker.pti;

public class TrackingParameters {
    private int mTimesInterval = 0;
    private int mDistanceInterval = 0;

    public void setTimesInterval(int timesInterval) {
        this.mTimesInterval = timesInterval;
    }

    public int getTimesInterval() {
        return this.mTimesInterval;
    }

    public void setDistanceInterval(int distanceInterval) {
        this.mDistanceInterval = distanceInterval;
    }

    public int getDistanceInterval() {
        return this.mDistanceInterval;
    }
}

/*
 * Holds the settings for Geofence: the width in meters of the undefined band around each area's
 * edge, and five Area slots. Each slot starts as a fresh Area. Geofence reads radius, type and
 * coordinates from each slot on every location update, so replacing a slot takes effect on the
 * next update.
 */
package com.miverel.esafeme.loneworker.pti;

public class GeofenceParameters {
    private int mUndefArea = 10; // in meters (min = 10)
    private Area mArea1 = new Area();
    private Area mArea2 = new Area();
    private Area mArea3 = new Area();
    private Area mArea4 = new Area();
    private Area mArea5 = new Area();

    public GeofenceParameters() {
    }

    /**
     * Values below 10 are silently ignored and the previous width is kept, so the band is never
     * narrower than 10 m.
     */
    public void setUndefArea(int distance) {
        if (distance < 10)
            return;

        mUndefArea = distance;
    }

    public int getUndefArea() {
        return mUndefArea;
    }

    public void setArea1(Area area) {
        mArea1 = area;
    }

    public Area getArea1() {
        return mArea1;
    }

    public void setArea2(Area area) {
        mArea2 = area;
    }

    public Area getArea2() {
        return mArea2;
    }

    public void setArea3(Area area) {
        mArea3 = area;
    }

    public Area getArea3() {
        return mArea3;
    }

    public void setArea4(Area area) {
        mArea4 = area;
    }

    public Area getArea4() {
        return mArea4;
    }

    public void setArea5(Area area) {
        mArea5 = area;
    }

    public Area getArea5() {
        return mArea5;
    }
}

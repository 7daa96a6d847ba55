/*
 * Tracks one scanned beacon: its address, UUID, type and battery, plus a short window of recent
 * signal-strength readings that setRssi fills and getRssi reduces to one value. Scan bookkeeping,
 * namely the view count and the elected flag, sits alongside.
 */
package com.miverel.esafeme.loneworker.models;

import android.support.v4.util.CircularArray;

public class Beacon implements Cloneable {
    private String address;
    private String uuid;
    private int battery = -1;
    /**
     * The newest reading is at the front, and the buffer holds at most max(average, 1) values.
     */
    private CircularArray rssis;
    private int nViews = 0;
    /**
     * Window length; when it is 0, getRssi returns the latest reading without averaging.
     */
    private int average;
    private int rssiCalibrated = -1;

    private boolean elected = false;

    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_IO = 1;
    public final static int TYPE_NOGPS = 2;
    private int type = TYPE_NORMAL;

    public Beacon(String _address, String _uuid, int _type, int _average) {
        address = _address;
        uuid = _uuid;
        average = _average;
        type = _type;
        // A non-positive average still gets a capacity of one, so the buffer can hold the latest
        // reading.
        if(_average > 0)
            rssis = new CircularArray(_average);
         else
             rssis = new CircularArray(1);
    }

    public String getAddress() {
        return address;
    }

    public String getUuid() {
        return uuid;
    }

    public int getRssi() {
        if (average == 0)
            return (int) rssis.getFirst();
        else
        {
            // Until the window is full, the result is 0 rather than a partial average.
            if (rssis.size() < average)
                return 0;
            else
            {
                int rssi = 0;
                for (int i = 0; i < average; i++)
                    rssi = rssi + (int) rssis.get(i);
                // Integer division truncates toward zero: readings -70, -71 and -71 sum to -212
                // and give -70.
                return(rssi / average);
            }
        }
    }

    public void setRssi(int _rssi) {
        // Only the newest readings are kept: the oldest one makes room for a new one.
        if (rssis.size() >= Math.max(average, 1))
            rssis.popLast();
        rssis.addFirst(_rssi);
    }

    public void setElected(boolean _elected) {
        this.elected = _elected;
    }

    public boolean getElected() {
        return (elected);
    }

    public int getViews() {
        return(nViews);
    }

    public void incViews() {
        nViews++;
    }

    public int getBattery() {
        return(battery);
    }

    public void setBattery(int _battery) {
        battery = _battery;
    }

    public int getRssiCalibrated() { return(rssiCalibrated); }

    public void setRssiCalibrated(int _rssiCalibrated) {
        rssiCalibrated = _rssiCalibrated;
    }

    public int getType() {
        return (type);
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public Object clone() {
        Object o = null;    // Object var that will store the cloned object
        try
        {
            // Object.clone makes a shallow copy, so the clone shares this object's rssis buffer,
            // and readings added through either one show in both.
            o = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace(System.err);
        }

        return o;
    }
}

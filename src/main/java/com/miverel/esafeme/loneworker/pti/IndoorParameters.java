/*
 * Holds the indoor scan settings: the delay in seconds between scans, and comma-separated
 * substrings that a network's SSID must contain to be chosen. An empty filter string disables
 * filtering.
 */
package com.miverel.esafeme.loneworker.pti;

public class IndoorParameters {
    private int mScanInterval = 0;  // in seconds
    private String mFilters = "";   // delimiter = ","

    public IndoorParameters() {
    }

    public void setScanInterval(int interval) {
        mScanInterval = interval;
    }

    public int getScanInterval() {
        return mScanInterval;
    }

    public void setFilters(String filters) {
        mFilters = filters;
    }

    public String getFilters() {
        return mFilters;
    }
}

/*
 * Mutable holder for the tilt fall thresholds, with defaults, which TiltFallDetector reads on
 * every sample. The filter and energy setters silently ignore values they reject; the tilt setters
 * accept any value.
 */
package com.miverel.esafeme.loneworker.pti;

public class TiltFallParameters {
    private int mTiltThreshold = 45;    // In degree
    private int mTiltDuration = 30;    // In seconds

    private int mFilterStable = 4;      // Stability counter threshold
    /**
     * Exclusive lower and upper bounds on the acceleration magnitude for a sample to count as
     * stable.
     */
    private int mEnergyMinStable = 7;
    private int mEnergyMaxStable = 13;

    public void setTiltThreshold(int tiltThreshold) {
        this.mTiltThreshold = tiltThreshold;
    }

    public int getTiltThreshold() {
        return this.mTiltThreshold;
    }

    public void setTiltDuration(int tiltDuration) {
        this.mTiltDuration = tiltDuration;
    }

    public int getTiltDuration() {
        return this.mTiltDuration;
    }

    public void setFilterStable(int filterStable) {
        // Zero or negative values are ignored, so at least one in-band sample is always needed.
        if(filterStable <= 0) {
            return;
        }

        this.mFilterStable = filterStable;
    }

    public int getFilterStable() {
        return this.mFilterStable;
    }

    public void setEnergyMinStable(int energyMinStable) {
        // A negative value is ignored and the previous bound is kept.
        if(energyMinStable < 0) {
            return;
        }

        this.mEnergyMinStable = energyMinStable;
    }

    public int getEnergyMinStable() {
        return this.mEnergyMinStable;
    }

    public void setEnergyMaxStable(int energyMaxStable) {
        if(energyMaxStable < 0) {
            return;
        }

        this.mEnergyMaxStable = energyMaxStable;
    }

    public int getEnergyMaxStable() {
        return this.mEnergyMaxStable;
    }
}

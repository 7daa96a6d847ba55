/*
 * Holds tuning values for immobility detection. ImmobilityDetector reads the timeout in minutes
 * when it starts and the scale on every sample, where the scale multiplies the 0.3 motion
 * threshold. The setters for filterStable and energyMinStable reject out-of-range input and keep
 * the previous value. The other setters accept any value.
 */
package com.miverel.esafeme.loneworker.pti;

public class ImmobilityParameters {
    // Filtering parameters
    private int mFilterStable = 4;
    private int mEnergyMinStable = 7;
    private int mEnergyMaxStable = 13;
    private int mTimeout = 30; // Defines the period of no motion before alert
    private int mScale = 1; // The scaling to apply to noise floor

    public ImmobilityParameters() {
    }

    /**
     * Zero or negative values are ignored.
     */
    public void setFilterStable(int filterStable) {
        if (filterStable <= 0)
            return;

        mFilterStable = filterStable;
    }

    public int getFilterStable() {
        return mFilterStable;
    }

    /**
     * Only negative values are ignored, so 0 is accepted.
     */
    public void setEnergyMinStable(int energyMinStable) {
        if (energyMinStable < 0)
            return;

        mEnergyMinStable = energyMinStable;
    }

    public int getEnergyMinStable() {
        return mEnergyMinStable;
    }

    public void setEnergyMaxStable(int energyMaxStable) {
        mEnergyMaxStable = energyMaxStable;
    }

    public int getEnergyMaxStable() {
        return mEnergyMaxStable;
    }

    public void setTimeout(int timeoutMinutes) {
        mTimeout = timeoutMinutes;
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * ImmobilityDetector treats a scale of 0 or below as 1.
     */
    public void setScale(int scale) {
        mScale = scale;
    }

    public int getScale() {
        return mScale;
    }
}

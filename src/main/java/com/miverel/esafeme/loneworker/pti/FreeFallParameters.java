package com.miverel.esafeme.loneworker.pti;

public class FreeFallParameters {

    /**
     * Compared with strict less-than against the absolute acceleration on each axis.
     */
    private int mFreefallEnergyThreshold = 3;       // Threshold for free fall detection (default is 3)
    /**
     * The free fall must last strictly longer than this many milliseconds before it is reported.
     */
    private int mFreefallDuration = 400;            // Duration of the free fall for fall detection (in ms, default is 400)

    // Method to set Threshold for free fall detection
    public void setFreefallEnergyThreshold(int value) {
        mFreefallEnergyThreshold = value;
    }

    // Return the threshold for free fall detection
    public int getFreefallEnergyThreshold() {
        return mFreefallEnergyThreshold;
    }

    // Method to set duration of the free fall for fall detection (in ms)
    public void setFreefallDuration(int value) {
        mFreefallDuration = value;
    }

    // Return the duration of the free fall for fall detection (in ms)
    public int getFreefallDuration() {
        return mFreefallDuration;
    }
}

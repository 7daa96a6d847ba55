/*
 * Holds the minimum gap in milliseconds between samples the accelerometer manager forwards,
 * defaulting to 20.
 */
package com.miverel.esafeme.loneworker.pti;

public class AccelerometerParameters {

    private int mSampling = 20;

    public void setSampling(int pSampling) {
        mSampling = pSampling;
    }

    public int getSampling() {
        return (mSampling);
    }

}

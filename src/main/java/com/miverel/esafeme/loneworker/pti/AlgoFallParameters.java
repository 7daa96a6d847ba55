/*
 * Holds tuning settings for fall detection as plain get/set pairs with no logic between them;
 * AlgoFallDetectorOld reads only the scale from it.
 */
package com.miverel.esafeme.loneworker.pti;

public class AlgoFallParameters {
    /**
     * Each value is stored exactly as given, with no range or unit check, and is zero until set.
     */
    private int samplesBuffer;
    private double energyThreshold;
    private int pscalarInterval;
    /**
     * Separate from the detector's public pscalarThreshold field, which the detector fills from
     * its own tables.
     */
    private double pscalarThreshold;
    private int pscalarTimeout;
    private double freeFallThreshold;
    private double freeFallTimeout;
    private long freeFallMinDuration;
    private int minDelayBeforeCheckRotation;
    private int fallDetectionTimeout;
    private double immobilityThreshold;
    private long immobilityMinDuration;
    /**
     * Picks the column of each ten-entry table in AlgoFallDetectorOld, so only 0 to 9 are usable.
     */
    private int scale;

    public int getSamplesBuffer() {
        return samplesBuffer;
    }

    public void setSamplesBuffer(int samplesBuffer) {
        this.samplesBuffer = samplesBuffer;
    }

    public double getEnergyThreshold() {
        return energyThreshold;
    }

    public void setEnergyThreshold(double energyThreshold) {
        this.energyThreshold = energyThreshold;
    }

    public int getPscalarInterval() {
        return pscalarInterval;
    }

    public void setPscalarInterval(int pscalarInterval) {
        this.pscalarInterval = pscalarInterval;
    }

    public double getPscalarThreshold() {
        return pscalarThreshold;
    }

    public void setPscalarThreshold(double pscalarThreshold) {
        this.pscalarThreshold = pscalarThreshold;
    }

    public int getPscalarTimeout() {
        return pscalarTimeout;
    }

    public void setPscalarTimeout(int pscalarTimeout) {
        this.pscalarTimeout = pscalarTimeout;
    }

    public double getFreeFallThreshold() {
        return freeFallThreshold;
    }

    public void setFreeFallThreshold(double freeFallThreshold) {
        this.freeFallThreshold = freeFallThreshold;
    }

    public double getFreeFallTimeout() {
        return freeFallTimeout;
    }

    public void setFreeFallTimeout(double freeFallTimeout) {
        this.freeFallTimeout = freeFallTimeout;
    }

    public long getFreeFallMinDuration() {
        return freeFallMinDuration;
    }

    public void setFreeFallMinDuration(long freeFallMinDuration) {
        this.freeFallMinDuration = freeFallMinDuration;
    }

    public int getMinDelayBeforeCheckRotation() {
        return minDelayBeforeCheckRotation;
    }

    public void setMinDelayBeforeCheckRotation(int minDelayBeforeCheckRotation) {
        this.minDelayBeforeCheckRotation = minDelayBeforeCheckRotation;
    }

    public int getFallDetectionTimeout() {
        return fallDetectionTimeout;
    }

    public void setFallDetectionTimeout(int fallDetectionTimeout) {
        this.fallDetectionTimeout = fallDetectionTimeout;
    }

    public double getImmobilityThreshold() {
        return immobilityThreshold;
    }

    public void setImmobilityThreshold(double immobilityThreshold) {
        this.immobilityThreshold = immobilityThreshold;
    }

    public long getImmobilityMinDuration() {
        return immobilityMinDuration;
    }

    public void setImmobilityMinDuration(long immobilityMinDuration) {
        this.immobilityMinDuration = immobilityMinDuration;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Not range-checked: a value outside 0 to 9 makes the detector's next sample throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }
}

/*
 * Detects a fall from a stream of accelerometer samples using two sliding statistics kept in
 * 101-slot ring buffers: a running mean acceleration vector, and a running mean of the squared gap
 * between the acceleration magnitude and 9.81. start() subscribes to the AccelerometerManager,
 * which then calls onAccelerometerChanged once per sample, and stop() unsubscribes. A high mean
 * energy arms one of two states. If, within a delay, the dot product of the current mean vector
 * and the one from 99 samples earlier falls below that state's threshold, every registered
 * listener is told. Every per-scale table is indexed by the parameters' scale.
 */
package com.miverel.esafeme.loneworker.pti;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AlgoFallDetectorOld extends AlgoFallDetector implements AccelerometerManager.IAccelerometerListener {

    private static final String TAG = "AlgoFallDetectorOld";
    /**
     * Only the scale is read from here; a new instance has scale 0, so the first column of each
     * table applies until it is changed.
     */
    private AlgoFallParameters mParameters = new AlgoFallParameters();
    private final List<IAlgoFallListener> listeners = new ArrayList<>();
    private AccelerometerManager mAccelerometerManager;

    /**
     * One slot more than N, so the slot after the current one still holds the sample from 100
     * calls back, which the running mean subtracts.
     */
    private final int TAB_SIZE = 101;
    private float[] accX       = new float[TAB_SIZE];
    private float[] accY       = new float[TAB_SIZE];
    private float[] accZ       = new float[TAB_SIZE];
    private double[] energyAcc = new double[TAB_SIZE];
    private float[] meanAccX   = new float[TAB_SIZE];
    private float[] meanAccY   = new float[TAB_SIZE];
    private float[] meanAccZ   = new float[TAB_SIZE];
    private double[] meanEnergyAcc = new double[TAB_SIZE];

    private float sumMeanAccX;
    private float sumMeanAccY;
    private float sumMeanAccZ;
    private double sumMeanEnergyAcc;
    private double pscalar;

    /**
     * Set when a state is armed, from PSCALAR_THRESHOLD1 for state 1 or PSCALAR_THRESHOLD2 for
     * state 2.
     */
    public int pscalarThreshold = 0;

    private int sampleIndex;
    private int meanNCounter = 0;
    private int meanEnergyCounter = 0;

    private long sampleCount = 0;

    /**
     * 0 idle, 1 armed by ENERGY_THRESHOLD1, 2 armed by ENERGY_THRESHOLD2; a weaker energy peak
     * does not lower state 2 back to 1.
     */
    private int fallState = 0;
    /**
     * Refreshed on every sample whose mean energy crosses a threshold, so each new peak extends
     * the DELAY window.
     */
    private long fallStartTime = 0;

    private static final int[] N = {
    100, 100, 100, 100, 100, 100, 100, 100, 100, 100 // N parameter of the algorithm for each possible scale value (0 to 9)
    };

    private static final int[] N_ENERGY = {
    15, 15, 15, 15, 15, 15, 15, 15, 15, 15 // Nprime parameter of the algorithm for each scale
    };

    private static final int[] GAP_VECTOR = {
    99, 99, 99, 99, 99, 99, 99, 99, 99, 99 // Gap between the two compared mean vectors
    };

    // Algorithm scale factors
    private static final int[] ENERGY_THRESHOLD1 = {
    60, 70, 75, 80, 81, 82, 83, 84, 85, 85
    };

    private static final int[] ENERGY_THRESHOLD2 = {
    80, 85, 90, 95, 100, 100, 100, 102, 105, 105
    };

    private static final int[] DELAY = {
    3000, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2000
    };

    private static final int[] PSCALAR_THRESHOLD1 = {
    25, 25, 20, 17, 15, 12, 5, 0, -5, -10
    };

    private static final int[] PSCALAR_THRESHOLD2 = {
    45, 42, 40, 37, 35, 35, 35, 30, 25, 25
    };

    public AlgoFallDetectorOld(AccelerometerManager accelerometerManager) {
        mAccelerometerManager = accelerometerManager;
    }

    @Override
    public final AlgoFallParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    @Override
    public final void addListener(IAlgoFallListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(IAlgoFallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void start() {
        Log.i(TAG, "Start fall detection by algorithm");

        if(mAccelerometerManager != null)
            mAccelerometerManager.addListener(this);
    }

    @Override
    public void stop() {
        Log.i(TAG, "Stop fall detection by algorithm");

        // The manager is kept, so a later start() subscribes again.
        if(mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
        }
    }

    /**
     * All indices are ring positions relative to the slot this sample overwrites: with sampleIndex
     * 5, the previous slot is 4, the N slot is 6, the gap slot is 7 and the energy slot is 91.
     */
    @Override
    public void onAccelerometerChanged(float ax, float ay, float az, long timestamp) {

        sampleIndex = sampleIndex % TAB_SIZE;
        final int preSampleIndex = (sampleIndex + TAB_SIZE - 1) % TAB_SIZE;
        final int N_SampleIndex = (sampleIndex + TAB_SIZE - N[mParameters.getScale()]) % TAB_SIZE;
        final int Gap_SampleIndex = (sampleIndex + TAB_SIZE - GAP_VECTOR[mParameters.getScale()]) % TAB_SIZE;
        final int N_EnergySampleIndex = (sampleIndex + TAB_SIZE - N_ENERGY[mParameters.getScale()]) % TAB_SIZE;

        accX[sampleIndex] = ax;
        accY[sampleIndex] = ay;
        accZ[sampleIndex] = az;

        // The first sample only initializes the sums, regular computation begins when sampleCount > 0
        if (sampleCount != 0) {

            // New value of energy will replace the oldest one in the buffer
            energyAcc[sampleIndex] = Math.pow(Math.sqrt(accX[sampleIndex] * accX[sampleIndex] + accY[sampleIndex] * accY[sampleIndex] + accZ[sampleIndex] * accZ[sampleIndex]) - 9.81,2);

            // Computing the total acceleration on each axis
            sumMeanAccX += accX[sampleIndex];
            sumMeanAccY += accY[sampleIndex];
            sumMeanAccZ += accZ[sampleIndex];

            // Computing the sliding window : Scale value
            if (sampleCount >= N[mParameters.getScale()]) {

                // Every N samples the mean is rebuilt from the accumulated sum and the sum
                // restarts, replacing the incrementally updated value; otherwise the mean moves by
                // the newest sample minus the one leaving the window.
                if (meanNCounter >= N[mParameters.getScale()]) {
                    meanNCounter = 0;
                    meanAccX[sampleIndex] = sumMeanAccX / N[mParameters.getScale()];
                    meanAccY[sampleIndex] = sumMeanAccY / N[mParameters.getScale()];
                    meanAccZ[sampleIndex] = sumMeanAccZ / N[mParameters.getScale()];

                    sumMeanAccX = 0;
                    sumMeanAccY = 0;
                    sumMeanAccZ = 0;
                }
                else {
                    meanAccX[sampleIndex] = meanAccX[preSampleIndex] + (accX[sampleIndex] - accX[N_SampleIndex]) / N[mParameters.getScale()];
                    meanAccY[sampleIndex] = meanAccY[preSampleIndex] + (accY[sampleIndex] - accY[N_SampleIndex]) / N[mParameters.getScale()];
                    meanAccZ[sampleIndex] = meanAccZ[preSampleIndex] + (accZ[sampleIndex] - accZ[N_SampleIndex]) / N[mParameters.getScale()];
                }

                // Not normalised: two equal mean vectors of magnitude 9.81 give about 96, and a
                // 90-degree turn between the two windows gives about 0.
                pscalar = Pscalar(meanAccX[sampleIndex], meanAccY[sampleIndex], meanAccZ[sampleIndex], meanAccX[Gap_SampleIndex], meanAccY[Gap_SampleIndex], meanAccZ[Gap_SampleIndex]);
            }
            else {
                meanAccX[sampleIndex] = 0;
                meanAccY[sampleIndex] = 0;
                meanAccZ[sampleIndex] = 0;

                pscalar = 0;
            }

            // A sample of magnitude 19.81 adds energy (19.81 - 9.81)² = 100, and one of 9.81 adds
            // 0; the mean spans the last N_ENERGY samples.
            sumMeanEnergyAcc += energyAcc[sampleIndex];

            // Energy computation : scale value
            if (sampleCount >= N_ENERGY[mParameters.getScale()]) {

                if (meanEnergyCounter >= N_ENERGY[mParameters.getScale()]) {
                    meanEnergyCounter = 0;
                    meanEnergyAcc[sampleIndex] = sumMeanEnergyAcc / N_ENERGY[mParameters.getScale()];
                    sumMeanEnergyAcc = 0;
                }
                else {
                    meanEnergyAcc[sampleIndex] = meanEnergyAcc[preSampleIndex] + (energyAcc[sampleIndex] - energyAcc[N_EnergySampleIndex]) / N_ENERGY[mParameters.getScale()];
                }
            }
            else {
                meanEnergyAcc[sampleIndex] = 0;
            }
        }
        else { // sampleCount = 0, initialization step
            // The count is 0 only on the first call, when sampleIndex is also 0, so slot 0 is the
            // current slot.
            meanAccX[0] = 0;
            meanAccY[0] = 0;
            meanAccZ[0] = 0;

            // Initialization of the sum of the mean with the first value of the sliding window
            sumMeanAccX = accX[0];
            sumMeanAccY = accY[0];
            sumMeanAccZ = accZ[0];

            energyAcc[0] = Math.pow(Math.sqrt(accX[0] * accX[0] + accY[0] * accY[0] + accZ[0] * accZ[0]) - 9.81, 2);
            meanEnergyAcc[0] = energyAcc[0];
            sumMeanEnergyAcc = meanEnergyAcc[0];

            pscalar = 0;
        }

        // Algo part with two threshold for the energy : Scale Factor
        if ((sampleCount > N[mParameters.getScale()] + GAP_VECTOR[mParameters.getScale()]) &&
        (meanEnergyAcc[sampleIndex] > ENERGY_THRESHOLD1[mParameters.getScale()]) && (fallState != 2)) {

            // Both arming checks wait until more than N + GAP samples (199) have arrived, so the
            // gap slot holds a real mean. At scale 0, a mean energy of 70 passes 60 but not 80,
            // giving state 1 with threshold 25. A mean energy of 85 also passes the next check and
            // ends in state 2 with threshold 45.
            fallState = 1;
            fallStartTime = timestamp;
            pscalarThreshold = PSCALAR_THRESHOLD1[mParameters.getScale()];
        }

        if (((sampleCount > N[mParameters.getScale()] + GAP_VECTOR[mParameters.getScale()])) &&
        (meanEnergyAcc[sampleIndex] > ENERGY_THRESHOLD2[mParameters.getScale()])) {

            fallState = 2;
            fallStartTime = timestamp;
            pscalarThreshold = PSCALAR_THRESHOLD2[mParameters.getScale()];
        }

        // The pscalar test runs only while the time since the last peak, in the caller's timestamp
        // units, is below DELAY; otherwise the state drops to 0.
        if ((sampleCount > N[mParameters.getScale()] + GAP_VECTOR[mParameters.getScale()]) &&
        (fallState > 0) && (timestamp - fallStartTime < DELAY[mParameters.getScale()])) {

            // Fall is detected if Pscalar is lower than the threshold value
            if (pscalar < pscalarThreshold) {
                // The count becomes 1 at the end of this call, so initialization is not rerun.
                // About 199 more samples must pass before another detection, and the next sample
                // clears the state through the else branch.
                sampleCount = 0;

                // Notify the listeners - fall detected
                synchronized (listeners) {
                    // Listeners run on the thread that delivered the sample, while the list lock
                    // is held.
                    for (IAlgoFallListener listener : listeners)
                        listener.onAlgoFallDetected();
                }
            }
        }
        else {
            fallState = 0;
        }

        sampleIndex++;
        meanNCounter++;
        meanEnergyCounter++;

        if (sampleCount < 100000000) {
            sampleCount++;
        }
    }

    /**
     * The float products are summed in float and widened to double on return.
     */
    private double Pscalar(float xAcc1, float yAcc1, float zAcc1, float xAcc2, float yAcc2, float zAcc2) {
        return xAcc1 * xAcc2 + yAcc1 * yAcc2 + zAcc1 * zAcc2;
    }
}

/*
 * Detects a fall by lasting tilt: it listens to AccelerometerManager and, for each sample,
 * computes the vector magnitude and the angle between the vector and the y axis. A sample counts
 * only once the magnitude has stayed inside the stable band for enough consecutive samples. The
 * tilt must then stay above the threshold on such samples for longer than the configured duration
 * before every registered listener is told. All thresholds are read from the shared
 * TiltFallParameters on each sample, so changes take effect immediately.
 */
package com.miverel.esafeme.loneworker.pti;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TiltFallDetector implements AccelerometerManager.IAccelerometerListener {
    private static final String TAG = TiltFallDetector.class.getSimpleName();

    private AccelerometerManager mAccelerometerManager = null;
    private TiltFallParameters mParameters = new TiltFallParameters();
    private final List<ITiltFallListener> listeners = new ArrayList<ITiltFallListener>();

    private boolean tiltDetected = false;
    private long tiltFallTime = 0;
    private int cptStability = 0;

    public TiltFallDetector(AccelerometerManager accelerometerManager) {
        mAccelerometerManager = accelerometerManager;
    }

    /**
     * Returns the live parameters object, not a copy; callers change the thresholds through its
     * setters.
     */
    public final TiltFallParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(ITiltFallListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ITiltFallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.i(TAG, "Start fall detection by tilt");

        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop fall detection by tilt");

        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
            // The manager reference is dropped, so start() after stop() no longer subscribes.
            mAccelerometerManager = null;
        }
    }

    @Override
    public void onAccelerometerChanged(float x, float y, float z, long timestamp) {
        double energy = Math.sqrt(x * x + y * y + z * z);
        if (checkForTiltFall(x, y, z, energy, timestamp)) {
            synchronized (listeners) {
                for (ITiltFallListener listener : listeners) {
                    listener.onTiltFallDetected();
                }
            }
        }
    }

    private boolean checkForTiltFall(float x, float y, float z, double energy, long timestamp) {
        // Normalize acceleration
        float normalizedX = (float) (x / energy);
        float normalizedY = (float) (y / energy);
        float normalizedZ = (float) (z / energy);

        // Tilt angle from the vertical axis, in degrees
        int tilt = Math.abs((int) (Math.atan(Math.sqrt(normalizedX * normalizedX + normalizedZ * normalizedZ) / normalizedY) * 180.0 / 3.14159));
        if (normalizedY < 0.0F) {
            tilt = 180 - tilt;
        }

        // Tilt detection
        if (checkForStability(energy)) {
            if (tilt > getParameters().getTiltThreshold()) {
                if (!tiltDetected) {
                    tiltDetected = true;
                    // Time is taken from the wall clock when tilt first begins; the timestamp
                    // argument is not used.
                    tiltFallTime = System.currentTimeMillis();
                }

                long timeElapsed = (System.currentTimeMillis() - tiltFallTime);
                // The duration is in seconds, so the default of 30 means more than 30000 ms of
                // tilt. Clearing the flag restarts the timer, so a device that stays tilted alerts
                // again after each further period.
                if (timeElapsed > getParameters().getTiltDuration() * 1000) {
                    tiltDetected = false;	//clear tilt state
                    return true;
                }
            } else {
                tiltDetected = false;	//clear tilt state
            }
        }

        return false;
    }

    private boolean checkForStability(double energy) {
        if ((energy > getParameters().getEnergyMinStable()) && (energy < getParameters().getEnergyMaxStable())) {
            // Counts consecutive samples inside the band; the bounds are exclusive, so 7 and 13
            // themselves reset the count. With the default filter of 4, the fourth in-band sample
            // and every one after it counts as stable.
            cptStability++;

            if (cptStability >= getParameters().getFilterStable()) {
                return true;
            }
        } else {
            cptStability = 0;
        }

        return false;
    }

    //--------------------------------------------
    // Callback interface
    public interface ITiltFallListener {
        public void onTiltFallDetected();
    }
}

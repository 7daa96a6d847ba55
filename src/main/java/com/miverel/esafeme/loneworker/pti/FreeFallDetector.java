package com.miverel.esafeme.loneworker.pti;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports a fall when the absolute value on every axis stays below the threshold for longer than
 * the configured duration.
 */
public class FreeFallDetector implements AccelerometerManager.IAccelerometerListener {

    private final static String TAG = FreeFallDetector.class.getSimpleName();

    private AccelerometerManager mAccelerometerManager = null;          // Reference on the accelerometer manager
    private FreeFallParameters mParameters = new FreeFallParameters();  // Parameters of the detector
    private final List<IFreeFallListener> listeners = new ArrayList<IFreeFallListener>();
    private boolean freeFall = false;
    private long freeFallTime = 0;

    // Constructor with accelerometer reference, need by the fall detection using Freefall
    public FreeFallDetector(AccelerometerManager accelerometerManager) {
        mAccelerometerManager = accelerometerManager;
    }

    // Process parameters of fall detector
    public final FreeFallParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    // Method used to add listeners in a thread-safe way
    public final void addListener(IFreeFallListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    // Method used to remove listeners in a thread-safe way
    public final void removeListener(IFreeFallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // Start the detection by freefall
    public void start() {
        Log.i(TAG, "Start fall detection by freefall");
        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
        }
    }

    // Stop the detection by freefall
    public void stop() {
        Log.i(TAG, "Stop fall detection by freefall");
        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
            // The manager reference is dropped, so start() after stop() registers nothing on this
            // instance.
            mAccelerometerManager = null;
        }
    }

    // Callback notify every events of the accelerometer
    @Override
    public void onAccelerometerChanged(float accelerationX, float accelerationY, float accelerationZ, long timeInMillis) {
        // Listeners run on the thread delivering accelerometer events, with the listener lock
        // held.
        if (checkForFreeFall(accelerationX, accelerationY, accelerationZ, timeInMillis)) {
            // Free fall detected, call the listener
            synchronized (listeners) {
                for(IFreeFallListener listener : listeners) {
                    listener.onFreeFallDetected();
                }
            }
        }
    }

    // Detector by the Freefall
    private boolean checkForFreeFall(float accelerationX, float accelerationY, float accelerationZ, long timeInMillis) {
        // All three axes must be strictly below the threshold. Example: threshold 3, duration 400
        // ms, and readings like (0.5, 1.2, -0.8) sustained for over 400 ms give one detection.
        if ((Math.abs(accelerationX) < getParameters().getFreefallEnergyThreshold()) && (Math.abs(accelerationY) < getParameters().getFreefallEnergyThreshold()) && (Math.abs(accelerationZ) < getParameters().getFreefallEnergyThreshold())) {
            if (!freeFall) {
                freeFall = true;
                // Timing uses the wall clock rather than the event's timeInMillis argument.
                freeFallTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - freeFallTime > getParameters().getFreefallDuration()) {
                // The state resets on detection, so a continuing fall needs another full duration
                // before the next report.
                freeFall = false;
                return true;
            }
        }
        else {
            // Any sample with an axis at or above the threshold restarts the timing.
            freeFall = false;
        }
        return false;
    }

    // Interface used to inform system of free fall events
    public interface IFreeFallListener {
        void onFreeFallDetected();
    }
}

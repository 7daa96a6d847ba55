/*
 * Detects that the device has stopped moving and notifies listeners. start() subscribes to
 * accelerometer samples and arms a repeating Alarm whose period is the configured timeout. Each
 * sample goes into 11-slot circular buffers. An 11-tap low-pass filter estimates gravity, and
 * subtracting it from the raw reading leaves linear acceleration. When the average magnitude over
 * the buffer exceeds the noise threshold, the alarm is restarted. Listeners therefore hear
 * onImmobilityDetected only when a full timeout passes without enough motion.
 */
package com.miverel.esafeme.loneworker.pti;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miverel.esafeme.loneworker.utils.Alarm;

import java.util.ArrayList;
import java.util.List;

public class ImmobilityDetector implements AccelerometerManager.IAccelerometerListener {
    private static final String TAG = ImmobilityDetector.class.getSimpleName();

    private AccelerometerManager accelerometerManager = null;
    private ImmobilityParameters parameters = new ImmobilityParameters();
    private final List<IImmobilityListener> listeners = new ArrayList<IImmobilityListener>();
    private Alarm alarmImmobility = null;
    private Context context;

    /**
     * Points at the slot the next sample will fill. It is wrapped back into range at the start of
     * each callback.
     */
    private int sampleIndex = 0;
    /**
     * Timestamp of the last alarm restart, used to rate-limit restarts.
     */
    private long lastMotionMillis = 0;
    /**
     * Tied to the coefficient table, so every buffer and modulo below follows its length of 11.
     * This initializer can read the static table because static fields are set before instance
     * fields.
     */
    private final int NB_SAMPLES = FILTER_COEFFICIENTS.length;
    private double[] accX = new double[NB_SAMPLES];
    private double[] accY = new double[NB_SAMPLES];
    private double[] accZ = new double[NB_SAMPLES];
    private double[] graX = new double[NB_SAMPLES];
    private double[] graY = new double[NB_SAMPLES];
    private double[] graZ = new double[NB_SAMPLES];
    private double[] accXShifted = new double[NB_SAMPLES];
    private double[] accYShifted = new double[NB_SAMPLES];
    private double[] accZShifted = new double[NB_SAMPLES];
    private double[] linX = new double[NB_SAMPLES];
    private double[] linY = new double[NB_SAMPLES];
    private double[] linZ = new double[NB_SAMPLES];
    private double[] energyLin = new double[NB_SAMPLES];

    /**
     * The taps are symmetric and sum to about 1, so a constant input such as gravity passes
     * through almost unchanged. The centre tap sits 5 samples back.
     */
    private static final double[] FILTER_COEFFICIENTS = new double[]{
            0.0067513,  0.0200196,  0.0610423,  0.1243062,  0.1837670,  0.2082273,
            0.1837670,  0.1243062,  0.0610423,  0.0200196,  0.0067513
    };

    public ImmobilityDetector(Context context, AccelerometerManager accelerometerManager) {
        this.context = context;
        this.accelerometerManager = accelerometerManager;
    }

    public final ImmobilityParameters getParameters() {
        synchronized (this) {
            return parameters;
        }
    }

    public final void addListener(IImmobilityListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IImmobilityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.i(TAG, "Start immobility detection");
        if (accelerometerManager != null) {
            accelerometerManager.addListener(this);
            alarmImmobility = new Alarm(new Alarm.AlarmReceiverCallback() {
                @Override
                public void onAlarmReceived(Context context, Intent intent) {
                    Log.i(TAG, "Alarm for immobility is triggered");
                    synchronized (listeners) {
                        for (IImmobilityListener l : listeners)
                            l.onImmobilityDetected();
                    }
                }
            });
            // The timeout is converted from minutes to milliseconds and used as both the first
            // delay and the period. For example, 30 minutes gives 1,800,000. The value is read
            // only here, so changing it later needs a stop and start.
            alarmImmobility.startRepeating(context, getParameters().getTimeout() * 60000, getParameters().getTimeout() * 60000, "com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");
        }
    }

    public void stop() {
        Log.i(TAG, "Stop immobility detection");
        if (accelerometerManager != null) {
            accelerometerManager.removeListener(this);
            accelerometerManager = null;
        }
        if (alarmImmobility != null) {
            alarmImmobility.cancel(context);
            alarmImmobility = null;
        }
    }

    @Override
    public void onAccelerometerChanged(float x, float y, float z, long timestamp) {
        // Wraps the index after the increment at the end. For example, 11 becomes 0, so the newest
        // sample overwrites the oldest.
        sampleIndex = sampleIndex % (NB_SAMPLES);

        // The slot still holds the gravity value from 11 samples ago. It must be zeroed before the
        // sum below accumulates into it.
        graX[sampleIndex] = 0;
        graY[sampleIndex] = 0;
        graZ[sampleIndex] = 0;
        accX[sampleIndex] = x;
        accY[sampleIndex] = y;
        accZ[sampleIndex] = z;

        // Digital Filter : Compute gravity sample
        for (int i = 0; i < NB_SAMPLES; i++) {
            // Tap i weights the sample i steps back. Adding NB_SAMPLES before the modulo keeps the
            // index non-negative. For example, slot 2 and tap 5 read (2+11-5)%11 = 8.
            graX[sampleIndex] += FILTER_COEFFICIENTS[i] * (accX[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES]);
            graY[sampleIndex] += FILTER_COEFFICIENTS[i] * (accY[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES]);
            graZ[sampleIndex] += FILTER_COEFFICIENTS[i] * (accZ[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES]);
        }

        // Compute linear acceleration sample
        accXShifted[sampleIndex] = accX[(sampleIndex + NB_SAMPLES - NB_SAMPLES / 2) % NB_SAMPLES];
        accYShifted[sampleIndex] = accY[(sampleIndex + NB_SAMPLES - NB_SAMPLES / 2) % NB_SAMPLES];
        accZShifted[sampleIndex] = accZ[(sampleIndex + NB_SAMPLES - NB_SAMPLES / 2) % NB_SAMPLES];
        // The raw sample is taken 5 steps back (11/2), matching the filter's centre tap. This
        // lines the raw reading up in time with the gravity estimate before subtracting.
        linX[sampleIndex] = accXShifted[sampleIndex] - graX[sampleIndex];
        linY[sampleIndex] = accYShifted[sampleIndex] - graY[sampleIndex];
        linZ[sampleIndex] = accZShifted[sampleIndex] - graZ[sampleIndex];

        // Energy
        energyLin[sampleIndex] = Math.sqrt(linX[sampleIndex] * linX[sampleIndex] + linY[sampleIndex] * linY[sampleIndex] + linZ[sampleIndex] * linZ[sampleIndex]);

        // Get average energy
        double averageEnergy = 0.0;
        // This is a sum, not yet an average. It is divided by NB_SAMPLES in the comparison below.
        for (int i = 0; i < NB_SAMPLES; i++) {
            averageEnergy += energyLin[i];
        }

        // Check for movement
        double noise_level = (0.3d);
        // A scale of 0 or below keeps the base threshold of 0.3. Otherwise the threshold grows
        // linearly: a scale of 2 gives 0.6.
        if (getParameters().getScale() > 0)
            noise_level = (0.3d) * getParameters().getScale();

        // Restarts happen at most once per 5000 units of the supplied timestamp. Continuous motion
        // therefore does not restart the alarm on every sample.
        if (averageEnergy / NB_SAMPLES > noise_level && ((timestamp - lastMotionMillis) > (1000 * 5))) {
            lastMotionMillis = timestamp;
            if (alarmImmobility != null)
                alarmImmobility.restart(context);
        }

        sampleIndex++;
    }

    public interface IImmobilityListener {
        void onImmobilityDetected();
    }
}

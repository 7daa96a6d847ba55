/*
 * Detects a fall from accelerometer samples that AccelerometerManager delivers once start
 * registers this object as a listener. Each sample passes through two AccLowPassFilter instances
 * (built with 0.500 and 0.001), whose outputs land in slots picked by a rotating index over
 * 100-entry arrays. After a warm-up, an energy value is taken from the gap between the two
 * filtered vectors. An orientation value is taken as a dot product against an earlier ccSamples
 * slot. A state machine then requires free fall, an energy spike, a drop in that dot product and,
 * if configured, a still period, before notifying every listener. stop only unregisters; start
 * rebuilds all state.
 */
package com.miverel.esafeme.loneworker.pti;

import android.util.Log;

import com.miverel.esafeme.loneworker.models.AccLowPassFilter;
import com.miverel.esafeme.loneworker.models.AccSample;
import com.miverel.esafeme.loneworker.models.RotatingBufferIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the manager, so detection runs on whatever thread the manager uses to call
 * its listeners.
 */
public class AlgoFallDetectorNew extends AlgoFallDetector implements AccelerometerManager.IAccelerometerListener {

    private static final String TAG = AlgoFallDetectorNew.class.getSimpleName();

    /**
     * Reset clears the per-fall markers, free fall waits for low acceleration and then a spike,
     * pscalar waits for a change in orientation, and immobility waits for low energy.
     */
    private static final int SM_RESET_FALL_DETECTOR = 1;
    private static final int SM_FREEFALL = 2;
    private static final int SM_PSCALAR = 3;
    private static final int SM_IMMOBILITY = 4;

    /**
     * Length of the filtered-sample and pscalar arrays; start also sets it as the rotating index's
     * buffer size.
     */
    private static final int NUMBER_OF_SAMPLES = 100;

    // Accelerometer
    private AlgoFallParameters mParameters = new AlgoFallParameters();
    private AccelerometerManager mAccelerometerManager;
    private final List<IAlgoFallListener> listeners = new ArrayList<>();

    // Detection
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    /**
     * Slot for each sample written by the filter built with 0.500; ccSamples gets the output of
     * the 0.001 filter.
     */
    private AccSample[] denoisedSamples = new AccSample[NUMBER_OF_SAMPLES];
    private AccSample[] ccSamples = new AccSample[NUMBER_OF_SAMPLES];
    private AccLowPassFilter noiseFilter = new AccLowPassFilter(0.500d);
    private AccLowPassFilter ccFilter = new AccLowPassFilter(0.001d);
    /**
     * Squared distance between the two filtered vectors of the current sample. For example, (3, 4,
     * 9.8) against (0, 0, 9.8) gives 9 + 16 + 0 = 25.
     */
    private double energy;
    /**
     * Only the current slot is read, and it is recomputed before each read.
     */
    private double[] pscalar = new double[NUMBER_OF_SAMPLES];
    private int stateMachine;
    /**
     * Once the low-acceleration run has lasted long enough, stays true until the next reset.
     */
    private boolean freeFallDetected;
    /**
     * First timestamp of the current low-acceleration run. 0 means no run, so 0 also serves as the
     * none marker.
     */
    private long freeFallStartTimestamp;
    /**
     * Timestamp of the latest sample that met the free-fall duration; freeFallTimeout counts from
     * it.
     */
    private long freeFallLastTimestamp;
    /**
     * Samples seen since start, stopping at samplesBuffer.
     */
    private int countFirstIndexes;
    /**
     * Timestamp of the energy spike that led to the pscalar state. A nonzero value arms the
     * overall fallDetectionTimeout check.
     */
    private long fallStartedTimestamp;
    /**
     * Start of the current still period in the immobility state; 0 while movement is seen.
     */
    private long immobilityStartTimestamp;

    // Constructor
    public AlgoFallDetectorNew(AccelerometerManager pAccelerometerManager) {
        // The manager may be null; start and stop then skip registration, and no samples arrive.
        mAccelerometerManager = pAccelerometerManager;
    }

    // Parameters
    public final AlgoFallParameters getParameters() {
        synchronized(this) {
            return (mParameters);
        }
    }

    // Add/remove listener
    public final void addListener(IAlgoFallListener pFallListener) {
        // Locks the list itself, the same lock held while listeners are notified during detection.
        synchronized(listeners) {
            listeners.add(pFallListener);
        }
    }
    public final void removeListener(IAlgoFallListener pFallListener) {
        synchronized(listeners) {
            listeners.remove(pFallListener);
        }
    }

    // Start algorithm
    public void start() {
        Log.i(TAG, "Start fall detection by new algorithm");
        Log.i(TAG, "Parameters - samplesBuffer: " + getParameters().getSamplesBuffer() +
                " energyThreshold: " + getParameters().getEnergyThreshold() +
                " pscalarInterval: " + getParameters().getPscalarInterval() +
                " pscalarThreshold: " + getParameters().getPscalarThreshold() +
                " pscalarTimeout: " + getParameters().getPscalarTimeout() +
                " freeFallThreshold: " + getParameters().getFreeFallThreshold() +
                " freeFallTimeout: " + getParameters().getFreeFallTimeout() +
                " freeFallMinDuration: " + getParameters().getFreeFallMinDuration() +
                " minDelayBeforeCheckRotation: " + getParameters().getMinDelayBeforeCheckRotation() +
                " fallDetectionTimeout: " + getParameters().getFallDetectionTimeout() +
                " immobilityThreshold: " + getParameters().getImmobilityThreshold() +
                " immobilityMinDuration: " + getParameters().getImmobilityMinDuration());
        // Buffer to store last samples
        sampleIndex.setBufferSize(NUMBER_OF_SAMPLES);
        // Resetting the index and the warm-up count means the first samplesBuffer samples after
        // each start only fill the buffers.
        sampleIndex.setCurrent(0);
        countFirstIndexes = 0;
        // Init
        freeFallDetected = false;
        freeFallLastTimestamp = 0;
        // New filters, so no filter state carries over from an earlier run.
        noiseFilter = new AccLowPassFilter(0.500d);
        ccFilter = new AccLowPassFilter(0.001d);
        // Each slot needs a non-null AccSample, because the filter calls take the slot as their
        // target and later steps read it back.
        for (int i = 0; i < NUMBER_OF_SAMPLES; i++) {
            denoisedSamples[i] = new AccSample();
            ccSamples[i] = new AccSample();
        }
        // Reset state machine
        stateMachine = SM_RESET_FALL_DETECTOR;
        // Start listen to accelerometer
        if (mAccelerometerManager != null)
            mAccelerometerManager.addListener(this);
    }

    @Override
    public void stop() {
        Log.i(TAG, "Stop fall detection by new algorithm");
        // The manager reference is kept, so a later start registers for samples again.
        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
        }
    }

    @Override
    public void onAccelerometerChanged(float x, float y, float z, long timestamp) {

        // The timestamp is in milliseconds as computed by AccelerometerManager, so every duration
        // parameter compared below is in milliseconds too.
        AccSample rawSample = new AccSample(x, y, z, timestamp);

        // Filter current sample
        noiseFilter.setNewSamples(rawSample, denoisedSamples[sampleIndex.current()]);
        // Both filters take the same raw sample and the current slot; the energy and pscalar steps
        // read these slots.
        ccFilter.setNewSamples(rawSample, ccSamples[sampleIndex.current()]);

        // Ignore the first samples until the buffer holds enough history
        if (countFirstIndexes < getParameters().getSamplesBuffer()) {
            // No energy, pscalar or state check runs during warm-up. With samplesBuffer 100,
            // detection begins on the 101st sample after start.
            countFirstIndexes++;
            // Placeholder only: the detection branch recomputes this slot before reading it.
            pscalar[sampleIndex.current()] = 100;
        } else {
            // Compute energy of current sample
            energy = Math.pow(denoisedSamples[sampleIndex.current()].getX() - ccSamples[sampleIndex.current()].getX(), 2)
                    + Math.pow(denoisedSamples[sampleIndex.current()].getY() - ccSamples[sampleIndex.current()].getY(), 2)
                    + Math.pow(denoisedSamples[sampleIndex.current()].getZ() - ccSamples[sampleIndex.current()].getZ(), 2);

            // Compute pscalar of current sample
            int pscalarInterval = getParameters().getPscalarInterval() * -1;
            // Dot product of the current ccSamples vector with the one at the index shifted by
            // minus pscalarInterval. For example, (0, 0, 9.8) against (0, 0, 9.8) gives about 96
            // when nothing has turned, while (9.8, 0, 0) against (0, 0, 9.8) gives 0.
            pscalar[sampleIndex.current()] =
                    ccSamples[sampleIndex.current()].getX() * ccSamples[sampleIndex.shiftedIndex(pscalarInterval)].getX()
                            + ccSamples[sampleIndex.current()].getY() * ccSamples[sampleIndex.shiftedIndex(pscalarInterval)].getY()
                            + ccSamples[sampleIndex.current()].getZ() * ccSamples[sampleIndex.shiftedIndex(pscalarInterval)].getZ();

            // A state change takes effect on the next sample, except reset, which falls straight
            // into the free-fall check on the same sample.
            switch (stateMachine) {

                case SM_RESET_FALL_DETECTOR:
                    // Clears every per-fall marker, so a new attempt starts with no free fall
                    // seen.
                    stateMachine = SM_FREEFALL;
                    freeFallDetected = false;
                    freeFallStartTimestamp = 0;
                    freeFallLastTimestamp = 0;
                    fallStartedTimestamp = 0;
                    immobilityStartTimestamp = 0L;
                    // Falls through to freefall check

                case SM_FREEFALL:
                    // Check for freefall
                    if ((Math.abs(denoisedSamples[sampleIndex.current()].getX()) < getParameters().getFreeFallThreshold()) &&
                            (Math.abs(denoisedSamples[sampleIndex.current()].getY()) < getParameters().getFreeFallThreshold()) &&
                            (Math.abs(denoisedSamples[sampleIndex.current()].getZ()) < getParameters().getFreeFallThreshold())) {
                        // Acceleration below freefall threshold
                        // Mark timestamp of first sample meeting freefall criteria
                        if (freeFallStartTimestamp == 0) {
                            // Example with freeFallThreshold 6 and freeFallMinDuration 15: samples
                            // at 1000 and 1020 ms, each below 6 on every axis, start the run at
                            // 1000. At 1020 the 20 ms run meets 15, so free fall counts.
                            freeFallStartTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                        }
                    } else {
                        // Any axis at or above the threshold breaks the run, but a
                        // freeFallDetected that is already true stays true.
                        freeFallStartTimestamp = 0;
                    }
                    // Check for freefall
                    if (freeFallStartTimestamp != 0) {
                        long freeFallDuration = denoisedSamples[sampleIndex.current()].getTimestamp() - freeFallStartTimestamp;
                        if (freeFallDuration >= getParameters().getFreeFallMinDuration()) {
                            freeFallDetected = true;
                            // Updated on every qualifying sample, so freeFallTimeout counts from
                            // the end of the free fall.
                            freeFallLastTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                        }
                    }
                    // Compute fall activity after the current sample
                    if (freeFallDetected && (energy >= getParameters().getEnergyThreshold())) {
                        // The spike may come in the same sample that completes the free fall.
                        fallStartedTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                        stateMachine = SM_PSCALAR;
                    } else if (freeFallLastTimestamp != 0) {
                        long timeFromFreeFall = denoisedSamples[sampleIndex.current()].getTimestamp() - freeFallLastTimestamp;
                        // Example: with the last free-fall sample at 2000 and freeFallTimeout 800,
                        // and no spike, the first sample after 2800 resets.
                        if (timeFromFreeFall > getParameters().getFreeFallTimeout()) {
                            stateMachine = SM_RESET_FALL_DETECTOR;
                        }
                    }
                    break;

                // Rotation counts only once pscalar is below pscalarThreshold and more than
                // minDelayBeforeCheckRotation ms have passed since the spike.
                case SM_PSCALAR:
                    // Check for change in orientation
                    if ((pscalar[sampleIndex.current()] < getParameters().getPscalarThreshold()) && ((denoisedSamples[sampleIndex.current()].getTimestamp() - fallStartedTimestamp) > getParameters().getMinDelayBeforeCheckRotation())) {
                        // An immobilityMinDuration of 0 skips the still phase and reports the fall
                        // at once.
                        if (getParameters().getImmobilityMinDuration() != 0) {
                            // Start checking for immobility
                            immobilityStartTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                            // The still-period clock starts at the rotation sample, not at the
                            // first low-energy sample.
                            stateMachine = SM_IMMOBILITY;
                        } else {
                            // Fall detected
                            synchronized (listeners) {
                                // Listeners run on the sample-delivery thread while the list lock
                                // is held.
                                for (final IAlgoFallListener listener : listeners) {
                                    listener.onAlgoFallDetected();
                                }
                            }
                            stateMachine = SM_RESET_FALL_DETECTOR;
                        }
                    } else {
                        // Pscalar timeout
                        long timeFromFreeFall = (denoisedSamples[sampleIndex.current()].getTimestamp() - fallStartedTimestamp);
                        // With no qualifying rotation within pscalarTimeout ms of the spike, the
                        // detector resets; the overall fallDetectionTimeout below may fire first
                        // if it is shorter.
                        if (timeFromFreeFall >= getParameters().getPscalarTimeout()) {
                            stateMachine = SM_RESET_FALL_DETECTOR;
                        }
                    }
                    break;

                case SM_IMMOBILITY:
                    // Check activity to immobility
                    if (energy < getParameters().getImmobilityThreshold()) {
                        // Mark timestamp of first sample meeting immobility criteria
                        if (immobilityStartTimestamp == 0) {
                            // Restarts the clock after an energy burst cleared it.
                            immobilityStartTimestamp = denoisedSamples[sampleIndex.current()].getTimestamp();
                        }
                    } else {
                        // Movement at or above immobilityThreshold cancels the count.
                        immobilityStartTimestamp = 0L;
                    }
                    // Check for immobility
                    if (immobilityStartTimestamp != 0) {
                        long immobilityDuration = denoisedSamples[sampleIndex.current()].getTimestamp() - immobilityStartTimestamp;
                        // Example: with the clock started at 5000 and immobilityMinDuration 200,
                        // the first low-energy sample at or after 5200 reports the fall.
                        if (immobilityDuration >= getParameters().getImmobilityMinDuration()) {
                            // Fall detected
                            synchronized (listeners) {
                                for (final IAlgoFallListener listener : listeners) {
                                    listener.onAlgoFallDetected();
                                }
                            }
                            stateMachine = SM_RESET_FALL_DETECTOR;
                        }
                    }
                    break;

            }

            // If fall detection timed out
            if (fallStartedTimestamp != 0) {
                // Checked after every state, so once a spike is seen the whole sequence must
                // finish within fallDetectionTimeout ms of it. For example, a spike at 3000 with a
                // timeout of 1000 resets at the first sample after 4000, even mid-immobility.
                long timeFromFreeFall = (denoisedSamples[sampleIndex.current()].getTimestamp() - fallStartedTimestamp);
                if (timeFromFreeFall > getParameters().getFallDetectionTimeout()) {
                    stateMachine = SM_RESET_FALL_DETECTOR;
                }
            }

        }

        // Increment index
        sampleIndex.increment();

    }

}

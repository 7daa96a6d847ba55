/*
 * Raises an SOS when the device is shaken, by finding a regular run of peaks in the accelerometer
 * X axis. start resets the ring-buffer indexes and subscribes to the AccelerometerManager, which
 * then calls onAccelerometerChanged for each sample. Each X value passes through AccSamplesFilter,
 * a 21-weight sum that is then squared. The result feeds checkForShake, which keeps the last 50
 * values and counts local peaks above the high level whose spacing stays within the parameter
 * bounds. When enough peaks line up, each registered listener is notified; stop unsubscribes from
 * the manager.
 */
package com.miverel.esafeme.loneworker.pti;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the detection of SOS using the shaking.
 */
public class ShakeSosDetector implements AccelerometerManager.IAccelerometerListener {
	private static final String TAG = "ShakeSosDetector";

    /**
     * Size of both peak ring indexes and of accPeaks, and the number of warm-up samples stored
     * before any peak check.
     */
    private static final int    NUMBER_OF_SAMPLES = 50; 
        
    private AccelerometerManager mAccelerometerManager = null;
    
    /**
     * Paramètres du détecteur de tremblement.
     */
    private ShakeSosParameters mParameters = new ShakeSosParameters();
    
    /**
     * Listeners
     */
    private final List<IShakeSosListener> listeners = new ArrayList<IShakeSosListener>();
    
    /**
     * Keeps its own 21-sample history, which start does not clear.
     */
    private AccSamplesFilter accFilter = new AccSamplesFilter();
    
    /**
     * Points to the slot where the next filtered value is written; localIndex is moved on each
     * call to the value just before it, the peak candidate.
     */
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    private RotatingBufferIndex localIndex = new RotatingBufferIndex();
    private float[] accPeaks = new float[NUMBER_OF_SAMPLES];
    /**
     * Samples since the last peak; compared with the min and max peak distances.
     */
    private int    betweenPeaksCounter = 0;
    private boolean firstPeakDetected = false;
    private int    peaksCounter = 0;
    /**
     * Warm-up samples stored since start, up to NUMBER_OF_SAMPLES.
     */
    private int    countFirstIndexes = 0;
    
    /**
	 * Listener
	 */
    public interface IShakeSosListener {
        /**
         * Le SOS en mouvement a été détectée.
         */
    	void onShakeSosDetected();
    }
    
    /**
	 * Constructeur.
	 */
	public ShakeSosDetector(AccelerometerManager accelerometerManager) {
		mAccelerometerManager = accelerometerManager;
	}

    /**
     * Accéder aux paramètres.
     */
    public final ShakeSosParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    /**
     * Ajouter un listener.
     */
    public final void addListener(IShakeSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Supprimer un listener.
     */
    public final void removeListener(IShakeSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    public void start() {
        Log.i(TAG, "Start detection SOS by shaking");
        // Sizes must be set before use, because the default size of 2 would not match accPeaks.
        sampleIndex.setBufferSize(NUMBER_OF_SAMPLES);
        localIndex.setBufferSize(NUMBER_OF_SAMPLES);
        sampleIndex.setCurrent(0);
        localIndex.setCurrent(0);        
        countFirstIndexes = 0;
        // Without a manager nothing is subscribed and no samples arrive.
        if (mAccelerometerManager != null)
        	mAccelerometerManager.addListener(this);
    }
    
    public void stop() {
        Log.i(TAG, "Stop detection SOS by shaking");
        if (mAccelerometerManager != null) {
        	mAccelerometerManager.removeListener(this);
        	mAccelerometerManager = null;
        }
    }
	
	@Override
	public void onAccelerometerChanged(float x, float y, float z, long timestamp) {
		// acceleration data
		accFilter.setNewSamples(x);
		
		// Only the X axis is filtered and checked; y, z and timestamp are not used.
		if (checkForShake(accFilter.getAccX_HF())) {
			// Shake detected, let's signal it
            synchronized (listeners) {
                final Iterator<IShakeSosListener> it = listeners.iterator();
                while (it.hasNext()) {
                    final IShakeSosListener listener = it.next();

                    listener.onShakeSosDetected();
                }
            }
		}
	}
	
	/**
	 * Returns true on the sample that completes the pattern. Example with defaults (level 50, min
	 * 2, max 10, 3 peaks): peaks found at samples 100, 105, 110 and 115 give counts 1, 2, 3 and 4.
	 * The fourth exceeds 3, so nbPeaks + 1 peaks are needed, each 3 to 9 samples after the
	 * previous one.
	 */
	private boolean checkForShake(float sample) {
		boolean shakeDetected = false;
		accPeaks[sampleIndex.current()] = sample;
		
        // The first NUMBER_OF_SAMPLES values after start are only stored; detection begins with
        // the next one.
        if (countFirstIndexes < NUMBER_OF_SAMPLES) {
            countFirstIndexes++;
            sampleIndex.increment();
            return false;
        }
        
		// The candidate is the previous value, because a peak needs a later neighbour. Its
		// shiftedIndex(1) is the value just written, so a peak is found one sample after it
		// occurs.
		localIndex.setCurrent(sampleIndex.shiftedIndex(-1));
        // Local pic detected?
        if (accPeaks[localIndex.current()] > mParameters.getHighLevel() &&
                accPeaks[localIndex.current()] > accPeaks[localIndex.shiftedIndex(-1)] &&
                accPeaks[localIndex.current()] > accPeaks[localIndex.shiftedIndex(1)]) {
        	// A peak too close (gap at most min) or too far (gap at least max) from the last one,
        	// or the first after a reset, starts a new run at count 1.
        	if (firstPeakDetected == false || betweenPeaksCounter <= mParameters.getMinPeakDistance() || betweenPeaksCounter >= mParameters.getMaxPeakDistance()) {
        		// 1st pic of the shake pattern
        		firstPeakDetected = true;
        		peaksCounter = 1;
        	}
        	else {
        		peaksCounter++;
        		// Fires on the (nbPeaks + 1)th peak, since a run starts at 1.
        		if (peaksCounter > mParameters.getNbPeaks()) {
            		// Reset shake pattern detection
            		firstPeakDetected = false;
            		shakeDetected = true;
            		peaksCounter = 0;
        		}
        	}
        	// The gap is measured from this peak; after the increment below it reads 1 on the next
        	// sample.
        	betweenPeaksCounter = 0;
        }
        
        // Reset shake detection timeout
        if (betweenPeaksCounter > mParameters.getMaxPeakDistance()) {
    		// With defaults, 11 samples without a peak push the counter above 10 and drop the run
    		// in progress.
    		firstPeakDetected = false;
    		betweenPeaksCounter = 0;
    		peaksCounter = 0;
        }
        sampleIndex.increment();
        betweenPeaksCounter++;
        
        return shakeDetected;
	}
	
	private class RotatingBufferIndex
	{
		private int bufferSize = 2;
		private int currentBufferIndex = 0;
		
		void setBufferSize(int value) {
			bufferSize = value;
		}
		void setCurrent(int value) {
			// Wraps into 0..bufferSize-1 for any value not below -bufferSize; for example, size 50
			// and value -1 give 49.
			currentBufferIndex = ((value + bufferSize) % bufferSize);
		}
		
		int current() {
			return currentBufferIndex;
		}
		
		int shiftedIndex(int shift) {
	        // Same wrap; shifts down to -bufferSize stay non-negative, which the filter's shifts
	        // down to -20 on 21 slots rely on.
	        return ((currentBufferIndex + shift + bufferSize) % bufferSize);
		}
		
		int increment() {
			currentBufferIndex = shiftedIndex(1);
			return currentBufferIndex;
		}
	}
	
	private class AccSamplesFilter
	{
		final private int FILTER_DEEP = 21;
		/**
		 * Weights in order from the newest sample: high[0] multiplies the value just stored,
		 * high[20] the one 20 samples older.
		 */
		final private float[] high = { 0.0025387f, 0.0031757f, 0.0037822f, 0.0016533f, -0.0068735f, -0.0246174f, -0.0517009f, -0.0845898f, -0.1166352f, -0.1400617f, 0.8488975f, -0.1400617f, -0.1166352f, -0.0845898f, -0.0517009f, -0.0246174f, -0.0068735f, 0.0016533f, 0.0037822f, 0.0031757f, 0.0025387f };
		private float accX_HF = 0.0f;
		private float[] accXBuf = new float[FILTER_DEEP];
		private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
		
		AccSamplesFilter()
		{
			sampleIndex.setBufferSize(FILTER_DEEP);
            sampleIndex.setCurrent(0);
		}
		
		void setNewSamples(float data)
		{
			accXBuf[sampleIndex.current()] = data;
			int bufIdx = 0;
			accX_HF = 0.0f;
			// Sum of the last 21 raw values times their weights; slots not yet written are zero at
			// first.
			for (int i = 0; i < FILTER_DEEP; i++) {
				bufIdx = sampleIndex.shiftedIndex(-1*i);
				accX_HF += (high[i] * accXBuf[bufIdx]);
			}
			// Squared, so the output is never negative and the high level is compared against a
			// squared value.
			accX_HF *= accX_HF;
			// Advanced after the sum, so the next sample overwrites the oldest.
			sampleIndex.increment();
		}
		
		float getAccX_HF() {
			return accX_HF;
		}
	}
}

/*
 * Turns raw accelerometer samples into rate-limited motion events. start registers the detector
 * with the AccelerometerManager, which feeds onAccelerometerChanged. Each sample goes into 11-slot
 * ring buffers, and a smoothed gravity estimate is subtracted from a delayed copy of the sample.
 * The mean magnitude of what remains over the window is then compared with a threshold scaled by
 * ImmobilityParameters. A passing sample notifies every IMotionListener, at most once per second
 * of timestamps.
 */
package com.miverel.esafeme.loneworker.pti;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is in charge of motion detection using accelerometer.
 */
public class MotionDetector  implements AccelerometerManager.IAccelerometerListener
{
    private AccelerometerManager                        accelerometerManager	= null;
    private ImmobilityParameters                        parameters			 	= new ImmobilityParameters();
	private final List<IMotionListener> 		listeners 					= new ArrayList<IMotionListener>();
	private int 						        		sampleIndex				= 0;
    /**
     * Timestamp of the last reported motion, where 0 means none yet. The first sample sets it, so
     * no event is reported during the first second.
     */
    private long                                        lastMotionMillis        = 0;
 
    private final int                         NB_SAMPLES              = 11;
    /**
     * Symmetric 11-tap weights that sum to about 1. The weighted sum is therefore a smoothed
     * average of the last 11 samples, which follows the slowly changing gravity part.
     */
    private static final double[] filterCoefficients = new double[]{
    	0.0067513,
    	0.0200196,
    	0.0610423,
        0.1243062,
        0.1837670,
        0.2082273,
        0.1837670,
        0.1243062,
        0.0610423,
    	0.0200196,
    	0.0067513};
    
    /**
     * Ring buffers indexed by sampleIndex. They start at zero, so until 11 samples have arrived
     * the window includes those zeros.
     */
    private double[]    accX                    = new double[NB_SAMPLES];
    private double[]    accY                    = new double[NB_SAMPLES];
    private double[]    accZ                    = new double[NB_SAMPLES];
    
    private double[]    graX                    = new double[NB_SAMPLES];
    private double[]    graY                    = new double[NB_SAMPLES];
    private double[]    graZ                    = new double[NB_SAMPLES];
    
    private double[]    accXShifted             = new double[NB_SAMPLES];
    private double[]    accYShifted             = new double[NB_SAMPLES];
    private double[]    accZShifted             = new double[NB_SAMPLES];
    
    private double[]    linX                    = new double[NB_SAMPLES];
    private double[]    linY                    = new double[NB_SAMPLES];
    private double[]    linZ                    = new double[NB_SAMPLES];
    private double[]    energyLin               = new double[NB_SAMPLES];
    
	
	private static final String 			TAG = MotionDetector.class.getSimpleName();
    
	public interface IMotionListener {
		void onMotionDetected();
	}

	public final ImmobilityParameters getParameters()
	{
	    
        // Locks on this only while returning the reference. Callers get the same
        // ImmobilityParameters object whose scale is read for every sample.
        synchronized (this) {
            return parameters;
        }
	}

	public final void addListener(IMotionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public final void removeListener(IMotionListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	

	public MotionDetector(AccelerometerManager accelerometerManager)
	{		
		this.accelerometerManager	= accelerometerManager;	
	}

	/**
	 * Start accelerometer manager.
	 */
	public void start()
	{     
        Log.i(TAG, "Start motion detection");
       
	    if (accelerometerManager != null)
	    {
	        accelerometerManager.addListener(this);
	    }
        
    }
	
	/** 
     * Stop accelerometer manager.
     */
	public void stop()
    { 	
		Log.i(TAG, "Stop motion detection");
		
		if (accelerometerManager != null)
	    {
	        accelerometerManager.removeListener(this);
	        // Dropping the reference makes a later start a no-op, because start finds the manager
	        // null.
	        accelerometerManager	= null;    
	    }
    }
	
	@Override
	public void onAccelerometerChanged(float x, float y, float z, long timestamp) {
	    int motionSecondsThreshold = 1; //seconds between two motion events
	    double scaleMotionThreshold = 0.3;
	    
	    // Simple high-pass filter before detecting mobility
	    // on all axes, to remove the influence of gravity.
	    sampleIndex %= NB_SAMPLES;
	    
	    // sampleIndex is wrapped into 0..10 before use and incremented at the end, so the oldest
	    // slot is overwritten each time.
	    graX[sampleIndex] = 0.0;
        graY[sampleIndex] = 0.0;
        graZ[sampleIndex] = 0.0;
        
        accX[sampleIndex] = x;
        accY[sampleIndex] = y;
        accZ[sampleIndex] = z;
        
	    for (int i = 0; i < NB_SAMPLES; ++i) {
	        // Tap i multiplies the sample i steps back, and adding NB_SAMPLES before the modulo
	        // keeps the index non-negative. For example, at sampleIndex 2 and i 5 it reads slot
	        // (2+11-5)%11 = 8.
	        graX[sampleIndex] += filterCoefficients[i]*accX[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES]; 
	        graY[sampleIndex] += filterCoefficients[i]*accY[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES]; 
	        graZ[sampleIndex] += filterCoefficients[i]*accZ[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES]; 
	    }
	    
	    // The raw sample 5 steps back sits at the centre tap of the filter, so subtracting the
	    // gravity estimate from it lines the two up in time.
	    accXShifted[sampleIndex] = accX[(sampleIndex + NB_SAMPLES - 5) % (NB_SAMPLES)];
	    accYShifted[sampleIndex] = accY[(sampleIndex + NB_SAMPLES - 5) % (NB_SAMPLES)];
	    accZShifted[sampleIndex] = accZ[(sampleIndex + NB_SAMPLES - 5) % (NB_SAMPLES)];
	    
	    linX[sampleIndex] = accXShifted[sampleIndex] - graX[sampleIndex];
	    linY[sampleIndex] = accYShifted[sampleIndex] - graY[sampleIndex];
	    linZ[sampleIndex] = accZShifted[sampleIndex] - graZ[sampleIndex];
	    
	    // Euclidean magnitude of the remaining linear acceleration for this slot; the sum below
	    // covers the whole window.
	    energyLin[sampleIndex] = Math.sqrt((linX[sampleIndex]*linX[sampleIndex] + linY[sampleIndex]*linY[sampleIndex] + linZ[sampleIndex]*linZ[sampleIndex]));
	    
	    double acc_energy_lin = 0.0;
        for (int l = 0; l < NB_SAMPLES; ++l) {
            acc_energy_lin += energyLin[l];
        }

	    
	    //    We detect the motion as soon as we go over the scale condition
	    //    and we check that we have at least one second between two motion
	    if (getParameters().getScale() > 0) {
            // With scale 2 the threshold becomes 0.6; a scale of 0 or below keeps the default 0.3.
            scaleMotionThreshold = 0.3 * getParameters().getScale();
        }
	    
        if (lastMotionMillis == 0)
            lastMotionMillis = timestamp;
        
	    // Timestamps are compared with seconds times 1000, so they are treated as milliseconds.
	    // For example, a mean energy of 0.7 against 0.6 with 1500 ms since the last event fires
	    // the listeners and restarts the gap from this timestamp. A gap of exactly 1000 ms does
	    // not pass.
	    if (((acc_energy_lin / NB_SAMPLES) > scaleMotionThreshold) && ((timestamp - lastMotionMillis) > (motionSecondsThreshold * 1000))) 
	    {
	        lastMotionMillis = timestamp;
	        
            // Listeners run on the caller's thread while the list lock is held.
            synchronized (listeners) {
                for (IMotionListener listener : listeners) {
                    listener.onMotionDetected();
                }
            }
        } 
	    sampleIndex++;
	}
}

/*
 * Declares what a fall detector offers: parameter access, start and stop, and registration of
 * listeners that are told when a fall is found.
 */
package com.miverel.esafeme.loneworker.pti;

public abstract class AlgoFallDetector {

	// Parameters
	public abstract AlgoFallParameters getParameters();

	// Start/stop sensor
	public abstract void start();
	public abstract void stop();

	// Add/remove listener
	public interface IAlgoFallListener {
		void onAlgoFallDetected();
	}
	public abstract void addListener(IAlgoFallListener pFallListener);
	public abstract void removeListener(IAlgoFallListener pFallListener);

}

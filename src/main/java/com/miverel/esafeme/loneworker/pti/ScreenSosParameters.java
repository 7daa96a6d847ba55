package com.miverel.esafeme.loneworker.pti;

/**
 * ScreenSos parameters.
 */
public class ScreenSosParameters {
	/**
	 * Nombre d'actions (Unlock/Pause) détectée pour déclencher le SOS .
	 */
	private int mCounter = 4;

	/**
	 * Temporisation, ms, entre deux actions (Unlock/Pause).
	 */
	private int mTimeout = 2000;
	
	/**
	 * Screen on and off events each count separately toward this number.
	 */
	public void setCounter(int value) {
    	mCounter = value;
    }
    
    public int getCounter() {
        return mCounter;
    }
    
    /**
     * Maximum gap, in ms, between consecutive events before the count resets.
     */
    public void setTimeout(int value) {
    	mTimeout = value;
    }
    
    public int getTimeout() {
        return mTimeout;
    }

}

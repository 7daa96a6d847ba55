package com.miverel.esafeme.loneworker.pti;

/**
 * ShakeSos parameters.
 */
public class ShakeSosParameters {
	/**
	 * Nombre de pics pour déclencher un SOS en mouvement.
	 */
	private int    nbPeaks = 3;

	/**
	 * Niveau pour déclencher un pic local.
	 */
	private float highLevel = 50f;

	/**
	 * Nombre d'échantillon minimum entre chaque pic pour déclencher un SOS en mouvement.
	 */
	private int minPeakDistance = 2;

	/**
	 * Nombre d'échantillon maximum entre chaque pic pour déclencher un SOS en mouvement.
	 */
	private int    maxPeakDistance = 10;
	
	/**
	 * The pattern needs nbPeaks + 1 peaks, since the first peak only starts it.
	 */
	public int getNbPeaks() {
		return nbPeaks;
	}
	
	public void setNbPeaks(int value) {
		nbPeaks = value;
	}
	
	/**
	 * Compared with the squared filter output, not with raw acceleration.
	 */
	public float getHighLevel() {
		return highLevel;
	}

	public void setHighLevel(float value) {
		highLevel = value;
	}
    
	/**
	 * Exclusive bound in samples. A gap equal to it restarts the pattern.
	 */
	public int getMinPeakDistance() {
		return minPeakDistance;
	}
	
	public void setMinPeakDistance(int value) {
		minPeakDistance = value;
	}
	
	/**
	 * Exclusive bound too. A longer gap also abandons the pattern.
	 */
	public int getMaxPeakDistance() {
		return maxPeakDistance;
	}
	
	public void setMaxPeakDistance(int value) {
		maxPeakDistance = value;
	}
}

package com.tellenia.dv.gui.admin.backend.Jobs;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 *  Analyzes values of possible priorities among given set of values
 * 
 *
 */
public class PriorityAnalyzer {
	
	/**
	 * Node of preferences, which will be used for storing 'hi' or 'mid' ratios
	 */
	public static final String PRIORITY_PREFERENCE_NODE = "optimizations.priority";
	
	/**
	 * Key for 'hi' ratio 
	 */
	public static final String HI_RATIO_KEY = PRIORITY_PREFERENCE_NODE + ".hi";
	
	/**
	 * Key for 'mid'-ratio  
	 */
	public static final String MID_RATIO_KEY = PRIORITY_PREFERENCE_NODE + ".mid";

	/**
	 * Key for minimun-frequency 
	 */
	public static final String MIN_FREQ_KEY = PRIORITY_PREFERENCE_NODE + ".minfreq";
	
	/**
	 * Default of 'hi priority' ratio
	 */
	public static final double HI_RATIO_DEF = 0.85;
	
	/**
	 * Default of 'mid priority' ratio
	 */	
	public static final double MID_RATIO_DEF = 0.5;
	
	/**
	 * Default minimum frequency for 'mid priority' ratio
	 */	
	public static final int MIN_FREQ_DEF = 20;
	

	/**
	 * hiFreq and midFreq stay 0 until update is called with a non-empty list. Until then, any freq
	 * at or above minFreq is rated HI.
	 */
	private long hiFreq, midFreq, minFreq; 
	private double hiRatio, midRatio;	

	public PriorityAnalyzer() {
		refreshConfig();
	}
	
	/**
	 * Fill internal storage with given values of frequencies
	 * 
	 * @param frequencies - set of frequencies
	 */
	public synchronized void update(List<Long> frequencies){

		refreshConfig();	
		
		// Sorts the caller's list in place. update is synchronized, but getPriority is not.
		Collections.sort(frequencies);	

		if (frequencies.size()>0){
			
			//calculate values for frequencies to 'hi' level
			int hi = (int) (frequencies.size()*hiRatio) - 1;
			// The index is the rank at hiRatio, clamped to 0. Example: 10 values and ratio 0.85
			// give int(8.5)-1 = 7, the 8th smallest value.
			hiFreq = frequencies.get(hi>0 ? hi : 0);

			//calculate values for frequencies to 'mid' level
			int mid = (int) (frequencies.size()*midRatio) - 1;
			// With 10 values and ratio 0.5, int(5.0)-1 = 4 gives the 5th smallest value.
			midFreq = frequencies.get(mid>0 ? mid : 0);
		}
	}

	private void refreshConfig() {
		// Read again on every update, so preference changes take effect at the next update without
		// a restart.
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PRIORITY_PREFERENCE_NODE);
		hiRatio = prefs.getDouble(HI_RATIO_KEY, HI_RATIO_DEF);
		midRatio = prefs.getDouble(MID_RATIO_KEY, MID_RATIO_DEF);
		minFreq = prefs.getLong(MIN_FREQ_KEY, MIN_FREQ_DEF);
	}
	
	/**
	 * Get priority for given frequency (using already given)
	 * 
	 * @param freq - frequency to determine priority for
	 * @return 'hi' or 'low' or 'mid' priority based on the already given set of frequencies
	 */
	public Optimization.Priority getPriority(long freq){
		// A frequency below minFreq is always LOW. Above both thresholds, freq < hiFreq gives MID,
		// and freq >= hiFreq gives HI.
		if(freq >= minFreq && freq > midFreq){			
			if (freq > midFreq && freq < hiFreq){
				return Optimization.Priority.MID;
			}
			else {
				return Optimization.Priority.HI;
			}
		}	
		return Optimization.Priority.LOW;
	}



}

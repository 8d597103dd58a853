/*
 * Package-private immutable record of one recommended optimization, filled by OptimizationExporter
 * and printed by OptimizationWriter. queryOrDescriptor holds the MatchDescriptor column, or for
 * MAT_AGGR optimizations the query returned by a procedure call.
 */
package com.tellenia.dv.export.job;

class OptimizationDefinition {
	
	public final Long optId;
	public final String queryOrDescriptor;
	public final boolean enabled;
	public final String optType;
	/**
	 * Printed as the frequency argument of setOptimizationFrequency.
	 */
	public final int frequency;
	public final String allowIndexCreationByType;
	public final String allowIndexCreationByStatus;

    public OptimizationDefinition(Long optId, String queryOrDescriptor, boolean enabled, String optType, int frequency,
            String allowIndexCreationByType, String allowIndexCreationByStatus) {
        this.optId = optId;
        this.queryOrDescriptor = queryOrDescriptor;
        this.enabled = enabled;
        this.optType = optType;
        this.frequency = frequency;
        this.allowIndexCreationByType = allowIndexCreationByType;
        this.allowIndexCreationByStatus = allowIndexCreationByStatus;
    }
}

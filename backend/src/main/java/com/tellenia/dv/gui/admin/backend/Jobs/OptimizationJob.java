/*
 * A job tied to one Optimization: the constructor hands every job setting to Job and keeps the
 * parent optimization. getProperties then extends the Job property map with the optimization's
 * identifiers and the incremental-load settings.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents backend job, related to query optimization(materialization) 
 * 
 *
 */
public class OptimizationJob extends Job {
	
    private final Optimization optimization;

    protected OptimizationJob(IModelContainer container, long jobId, UUID uuid, String type,
	    int parallelRunsAllowed, String description, boolean deletable, boolean incremental, boolean deleteOldData,
	    String newRowCheckExp, String identityExpression, Optimization parentOptimization,
	    boolean gatherNativeStats, int retryCounter, int retryDelay, int runTimeOut, boolean disabled,
	    List<String> warnings) {
	super(container, jobId, uuid, type, parallelRunsAllowed, description, deletable, incremental,
		deleteOldData, newRowCheckExp, identityExpression, gatherNativeStats, retryCounter,
		retryDelay, runTimeOut, disabled, warnings);
	this.optimization = parentOptimization;
    }

    public Optimization getOptimization() {
	return optimization;
    }

    @Override
    public Map<String, String> getProperties() {

    	Map<String, String> map = super.getProperties();
	
    	// The instanceof test also acts as a null check, so a job without a parent optimization
    	// just leaves out the two identifier entries.
    	if(optimization instanceof Optimization){
    	map.put("Optimization ID", String.valueOf(optimization.getId()));
    	map.put("Optimization UUID", optimization.getUuid()!=null? optimization.getUuid().toString():"");
    	}
	map.put("Incremental", incremental ? "Yes" : "No");
	// These three entries are listed only for incremental jobs; inside this branch incremental is
	// true, so "Delete old data" always gets Yes or No, never the empty string.
	if (incremental) {
	    map.put("Delete old data", incremental ? deleteOldData ? "Yes" : "No" : "");
	    map.put("New row check expression", newRowCheckExp);
	    map.put("Identity expression", identityExpression);
	}
	map.put("Gather native statistics", gatherNativeStats ? "Yes" : "No");
	
	return map;
    }
}

/*
 * Reads and writes an optimization's DISTSTYLE creation parameter through JobsApi, fetching the
 * full parameter list again on every call. An absent parameter stands for EVEN, so EVEN is never
 * stored and setting it removes any existing row.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobsApi;

import java.util.List;

public class CreationParamsManager {

	
	private static final RedshitDistStyle DEFAULT_DIST_STYLE = RedshitDistStyle.EVEN;
	public static final String DISTSTYLE = "DISTSTYLE";
	private JobsApi api;
	
	public CreationParamsManager(JobsApi optApi){
		this.api = optApi;
	}
		
	public List<CreationParam> getCreationParams(Optimization opt) throws BackEndException {
		return api.getCreationParams(opt.getId());
	}
	
	private CreationParam getOptDiststyleCreationParam(Optimization opt) throws BackEndException {
		List<CreationParam> creationParams = getCreationParams(opt);
		for (CreationParam creationParam: creationParams){
			// The key match ignores case, and the first matching parameter wins.
			if (DISTSTYLE.equalsIgnoreCase(creationParam.getKey())){
				return creationParam;
			}
		}
		return null;		
	}
	
	/**
	 * No row with EVEN does nothing, and no row with another style creates one. An existing row is
	 * edited for a non-default style and dropped for EVEN.
	 */
	public void setOptDiststyle(Optimization opt, RedshitDistStyle newStyle) throws BackEndException {
		CreationParam param = getOptDiststyleCreationParam(opt);
		if (param == null) {
			if (newStyle != DEFAULT_DIST_STYLE) {
				api.createCreationParam(opt.getId(), DISTSTYLE, newStyle.toString());
			}
			// do nothing if param == null && newStyle == DEFAULT_DIST_STYLE
		} else {
			if (newStyle != DEFAULT_DIST_STYLE) {
				// Keeps the stored key spelling and replaces only the value.
				api.editCreationParam(param.getId(), param.getKey(), newStyle.toString());
			} else {
				api.dropCreationParam(param.getId());
			}
		}
	}
	
	public RedshitDistStyle getOptDiststyle(Optimization opt) throws BackEndException {		
		CreationParam diststyleCreationParam = getOptDiststyleCreationParam(opt);
		
		return (diststyleCreationParam == null)? 
				DEFAULT_DIST_STYLE :
				RedshitDistStyle.valueOf(diststyleCreationParam.getValue().toUpperCase());
	}
	
}

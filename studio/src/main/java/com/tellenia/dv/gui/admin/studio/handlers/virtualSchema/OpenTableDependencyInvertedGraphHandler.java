/*
 * Same dependency-graph handler with the inverted flag set and the tab label "Impact analysis";
 * because isInverted feeds the part id, its parts never share an id with the plain graph for the
 * same element.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

public class OpenTableDependencyInvertedGraphHandler extends OpenTableDependencyGraphHandler {
	
	@Override
	protected boolean isInverted(){
		return true;
	}
	
	@Override
	protected String getDefaultTabName(){
		return "Impact analysis";
	}
}
